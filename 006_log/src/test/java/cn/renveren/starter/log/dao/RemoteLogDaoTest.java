/*
 * Shows how RemoteLogDao.add treats the result of its remote call. An ok R passes, a failed R
 * becomes an IllegalStateException naming its code and message, and a null result becomes one with
 * code=null. An exception thrown by the call itself escapes unchanged.
 */
package cn.renveren.starter.log.dao;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.renveren.starter.core.model.R;
import cn.renveren.starter.log.model.LogRecord;

import org.junit.jupiter.api.Test;

class RemoteLogDaoTest {

    @Test
    void addReportsEveryFailure() {
        LogRecord record = new LogRecord();
        record.setModule("user");
        assertThatCode(() -> new RemoteLogDao(r -> R.ok(null)).add(record)).doesNotThrowAnyException();
        assertThatThrownBy(() -> new RemoteLogDao(r -> R.fail(503, "busy")).add(record))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("code=503, message=busy");
        assertThatThrownBy(() -> new RemoteLogDao(r -> null).add(record))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("code=null");
        RuntimeException down = new RuntimeException("down");
        assertThatThrownBy(() -> new RemoteLogDao(r -> {
            // isSameAs requires that the very exception thrown by the call escapes, without being
            // wrapped.
            throw down;
        }).add(record)).isSameAs(down);
    }
}
