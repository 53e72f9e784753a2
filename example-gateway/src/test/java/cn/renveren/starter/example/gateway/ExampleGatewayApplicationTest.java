package cn.renveren.starter.example.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.gateway.filter.InternalPathBlockGlobalFilter;
import cn.renveren.starter.gateway.filter.RequestIdGlobalFilter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class ExampleGatewayApplicationTest {

    @Test
    void gatewayStartsWithTheFiltersAndRoute(@Autowired ApplicationContext context) {
        assertThat(context.getBeansOfType(RequestIdGlobalFilter.class)).hasSize(1);
        assertThat(context.getBeansOfType(InternalPathBlockGlobalFilter.class)).hasSize(1);
        // Routes load reactively, so block() waits for the whole list. anySatisfy passes if at
        // least one route has that URI.
        assertThat(context.getBean(RouteLocator.class).getRoutes().collectList().block())
                .anySatisfy(route -> assertThat(route.getUri().toString()).isEqualTo("http://localhost:8080"));
    }
}
