/*
 * Serializable value for one department, filled from the "depts" array with its id, name and
 * member count; title and description keep their defaults because nothing here sets or reads them.
 */
package com.torlatec.webrtcclient.contact;

import java.io.Serializable;

public class Department implements Serializable {
    private String id = "";
    private String name = "";
    private String title = "";
    private String description = null;
    private int num = 0;

    public Department() {

    }

    public String getId() {
        return id;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNum() {
        return num;
    }

}
