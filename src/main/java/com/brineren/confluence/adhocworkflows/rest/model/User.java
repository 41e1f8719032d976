package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A user as the ad hoc workflow REST model shows one: the user name and the name to display.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class User {

   private String name;
   private String fullName;

   public User() {
   }

   public User(String name, String fullName) {
      this.name = name;
      this.fullName = fullName;
   }

   public String getName() {
      return name;
   }

   public String getFullName() {
      return fullName;
   }
}
