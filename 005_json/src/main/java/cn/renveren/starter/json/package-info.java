@NullMarked
package cn.renveren.starter.json;

import org.jspecify.annotations.NullMarked;
