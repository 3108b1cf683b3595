/*
 * Names the four repeat units; toRuleString upper-cases a constant's name for FREQ.
 */
package calendar;

public enum Frequency {

    Daily,
    Weekly,
    Monthly,
    Yearly;
}
