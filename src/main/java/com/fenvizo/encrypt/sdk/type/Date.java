/*
 * Encrypts a SQL date by counting its days since 1900-01-01 on the local calendar, scrambling the
 * low 16 bits of that count with the Vigenère cipher, and mapping the count back to a date. The
 * upper 16 bits pass through untouched, so a count from 0 to 65535 stays in that range. toDays and
 * toDate both measure from start_date.
 */
package com.fenvizo.encrypt.sdk.type;

import com.fenvizo.encrypt.sdk.Field;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class Date extends Field<java.sql.Date>{
    private static int MAX_RANGE=40;

    public Date(java.sql.Date date,byte[] key) {
       super(date,key);
    }

    public java.sql.Date encrypt() {
        if (getKey() == null) {
            return getValue();
        }

        int days = (int) toDays(getValue());
        byte[] bs = Integer.tobytes(days);
        byte[] low = new byte[2];
        // Bytes 2 and 3 of the big-endian count are its low 16 bits. For example, 2024-01-01 is
        // day 45290, which fits in them, so bytes 0 and 1 stay zero.
        System.arraycopy(bs, 2, low, 0, 2);
        Ciphers.vigeEncrypt(low, getKey());
        System.arraycopy(low, 0, bs, 2, 2);
        return toDate(Integer.toInt(bs));
    }

    public java.sql.Date decrypt() {
        if (getKey()==null){
            return getValue();
        }
        int days = (int) toDays(getValue());
        byte[] bs = Integer.tobytes(days);
        byte[] low = new byte[2];
        System.arraycopy(bs, 2, low, 0, 2);
        Ciphers.vigeDecrypt(low, getKey());
        System.arraycopy(low, 0, bs, 2, 2);
        return toDate(Integer.toInt(bs));
    }

    private static long start_year=2000;
    private static long end_year=2200;
    public static long DAY_MILLIS=3600*24*1000;

    static long start_millis;
    static long end_millis;
    static {
        // Static initializers run in text order. This block must stay above start_date, or
        // start_date would read start_millis before it is set.
        try {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            java.util.Date sdate= sdf.parse("1900-01-01");
            start_millis=sdate.getTime();
        } catch (ParseException e) {

        }
    }

    // 按本地日历计算天数，夏令时和时区历史偏移不会让日期差一天
    static final LocalDate start_date=new java.sql.Date(start_millis).toLocalDate();

    public static long toDays(java.util.Date t) {
        return ChronoUnit.DAYS.between(start_date,new java.sql.Date(t.getTime()).toLocalDate());
    }

    public static java.sql.Date toDate(long days) {
        return java.sql.Date.valueOf(start_date.plusDays(days));
    }



}
