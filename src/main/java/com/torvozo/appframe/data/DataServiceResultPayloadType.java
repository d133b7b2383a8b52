/*
 * Integer payload type codes; 0 is used when no type is given.
 */
package com.torvozo.appframe.data;

public class DataServiceResultPayloadType
{
    public static final int Unspecified = 0;
}
