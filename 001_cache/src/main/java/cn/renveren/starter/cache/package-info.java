/**
 * Marks types in this package non-null by default under JSpecify, so nullable positions must be
 * annotated explicitly.
 */
@NullMarked
package cn.renveren.starter.cache;

import org.jspecify.annotations.NullMarked;
