/*
 * Plain holder for one account's id, nickname, portrait, sex and IP address.
 */
package com.data.bean;

public class AccountBean {
    public int id;
    public String nick;
    public String portrait;
    public String sex;
    public String ip;
}
