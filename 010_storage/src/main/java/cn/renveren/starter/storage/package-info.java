@NullMarked
package cn.renveren.starter.storage;

import org.jspecify.annotations.NullMarked;
