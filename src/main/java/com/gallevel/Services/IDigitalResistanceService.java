/*
 * Receives DigitalResistanceService's state: a message, possibly empty, and an event key.
 */
package com.gallevel.Services;

public interface IDigitalResistanceService {
    void onResistanceServiceMessage(String message, String event);
}
