/*
 * Holds an immutable pair of a parameter name and its string value, and prints both quoted in
 * toString.
 */
package com.garvovio.color.free.pixelart.My;

public class EventLog {

    public final String parameter, stringValue;

    public EventLog(String parameter, String stringValue) {
        this.parameter = parameter;
        this.stringValue = stringValue;
    }


    @Override
    public String toString() {
        return "EventLog{" +
                "parameter='" + parameter + '\'' +
                ", stringValue='" + stringValue + '\'' +
                '}';
    }
}
