/*
 * Stand-in for the maker's common library (not served by any registry): the trip statuses this
 * app sends with its operations.
 */
package com.technorides.common.trip;

public enum TypeOperation {
    ASSIGNEDTAXI,
    HOLDINGUSER,
    INTRANSACTION,
    COMPLETED,
    CANCELED
}
