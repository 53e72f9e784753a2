@NullMarked
package cn.renveren.starter.core.context;

import org.jspecify.annotations.NullMarked;
