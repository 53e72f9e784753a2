/**
 * Non-null default for security's root package; subpackages declare their own.
 */
@NullMarked
package cn.renveren.starter.security;

import org.jspecify.annotations.NullMarked;
