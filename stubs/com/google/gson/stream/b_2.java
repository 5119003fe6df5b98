// Stand-in for Gson's JsonToken, mirroring com.google.gson.stream.JsonToken constant by constant.
package com.google.gson.stream;

public enum b_2 {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
