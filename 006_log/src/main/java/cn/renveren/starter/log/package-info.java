@NullMarked
package cn.renveren.starter.log;

import org.jspecify.annotations.NullMarked;
