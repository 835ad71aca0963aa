/*
 * Empty base type; grantMedal evaluates only its MedalCondition subclass.
 */
package com.caldevio.core.medal;

public class Condition {
}
