/**
 * Makes unannotated type usages in this package non-null by default, per JSpecify.
 */
@NullMarked
package cn.renveren.starter.datapermission;

import org.jspecify.annotations.NullMarked;
