/**
 * Declares this package's unannotated types non-null under JSpecify rules; subpackages are not
 * covered.
 */
@NullMarked
package cn.renveren.starter.social;

import org.jspecify.annotations.NullMarked;
