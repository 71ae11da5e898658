// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.permission.api;

/** The field permission rules of a user on an entity. */
public class FieldControlRules {
}
