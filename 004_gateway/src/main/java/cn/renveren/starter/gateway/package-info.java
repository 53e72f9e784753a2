@NullMarked
package cn.renveren.starter.gateway;

import org.jspecify.annotations.NullMarked;
