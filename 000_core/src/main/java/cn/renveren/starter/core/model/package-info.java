@NullMarked
package cn.renveren.starter.core.model;

import org.jspecify.annotations.NullMarked;
