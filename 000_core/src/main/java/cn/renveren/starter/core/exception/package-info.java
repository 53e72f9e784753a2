/**
 * Exception types in this package default to non-null parameters and returns.
 */
@NullMarked
package cn.renveren.starter.core.exception;

import org.jspecify.annotations.NullMarked;
