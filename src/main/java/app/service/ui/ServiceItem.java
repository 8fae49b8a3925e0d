/*
 * Serializable record of one service's name, price, type and duration, so an item can be put into
 * an intent or bundle.
 */
package app.service.ui;

import java.io.Serializable;

public class ServiceItem implements Serializable {

    public String name;
    public int price;
    public String type;
    public String duration;
    public ServiceItem(String name, int price, String type, String duration){
	this.name = name;
	this.type = type;
	this.price = price;
	this.duration = duration;
    }
}
