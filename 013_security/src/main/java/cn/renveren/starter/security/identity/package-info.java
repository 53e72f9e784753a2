/**
 * Identity types here treat every unannotated reference as non-null.
 */
@NullMarked
package cn.renveren.starter.security.identity;

import org.jspecify.annotations.NullMarked;
