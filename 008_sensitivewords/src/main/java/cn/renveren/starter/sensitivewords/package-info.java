@NullMarked
package cn.renveren.starter.sensitivewords;

import org.jspecify.annotations.NullMarked;
