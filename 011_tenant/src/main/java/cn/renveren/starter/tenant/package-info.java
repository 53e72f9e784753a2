/**
 * Unannotated types in this package are treated as non-null unless marked nullable.
 */
@NullMarked
package cn.renveren.starter.tenant;

import org.jspecify.annotations.NullMarked;
