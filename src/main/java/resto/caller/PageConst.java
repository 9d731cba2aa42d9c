/*
 * A member-free annotation with default class-file retention, so reflection can't see it at
 * runtime.
 */
package resto.caller;

public @interface PageConst {
}
