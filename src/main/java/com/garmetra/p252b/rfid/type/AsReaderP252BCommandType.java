/*
 * Four states of the protocol's single in-flight command.
 */
package com.garmetra.p252b.rfid.type;

/**
 * Kind of request the protocol has in progress; None when the command slot is free.
 */
public enum AsReaderP252BCommandType {
    None,
    GetProperty,
    SetProperty,
    Operation
}
