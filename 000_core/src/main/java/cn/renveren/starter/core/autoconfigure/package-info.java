/**
 * Unannotated type uses in this package are non-null by default, per JSpecify.
 */
@NullMarked
package cn.renveren.starter.core.autoconfigure;

import org.jspecify.annotations.NullMarked;
