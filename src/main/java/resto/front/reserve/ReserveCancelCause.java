/*
 * Lists the reasons a reservation can be cancelled, kept as an entity field value.
 */
package resto.front.reserve;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ReserveCancelCause {
     LEFT,
     NOT_ARRIVED,
     REFUSED,
     OTHER
}
