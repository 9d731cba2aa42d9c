/*
 * Two-way presence flag derived from AttendanceType's boolean status.
 */
package resto.back.employees;

public enum AttendanceStatus
{
    PRESENCE,
    ABSENCE
}
