@NullMarked
package cn.renveren.starter.core.util;

import org.jspecify.annotations.NullMarked;
