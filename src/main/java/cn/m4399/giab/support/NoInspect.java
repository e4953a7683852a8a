/*
 * Holds the spell-checking inspection name as a constant, for use in suppress-warnings
 * annotations.
 */
package cn.m4399.giab.support;

public class NoInspect {
    public static final String Spell = "SpellCheckingInspection";
}
