// Stand-in for an obfuscated AndroidX AppCompat widget helper (androidx.appcompat.widget); no
// member of it is used.
package androidx.appcompat.widget;

/**
 * An AppCompat widget helper that only gets null-checked.
 */
public class q0_2
{
}
