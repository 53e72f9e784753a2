/**
 * Non-null default covers only this package itself, not its subpackages.
 */
@NullMarked
package cn.renveren.starter.core;

import org.jspecify.annotations.NullMarked;
