@NullMarked
package cn.renveren.starter.tools;

import org.jspecify.annotations.NullMarked;
