/**
 * BaseEnum values are non-null by default here; nullability must be declared explicitly.
 */
@NullMarked
package cn.renveren.starter.core.enums;

import org.jspecify.annotations.NullMarked;
