/*
 * Boots the gateway with component scanning and auto-configuration rooted at this package. The
 * class defines no beans itself.
 */
package cn.renveren.starter.example.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例网关：一条路由转发到 {@code example.downstream-uri}，网关 starter 的过滤器自动加入。
 */
@SpringBootApplication
public class ExampleGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleGatewayApplication.class, args);
    }
}
