package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An approval of the page's current state: its name and whether it is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Approval {

   private String name;
   private boolean approved;

   public Approval() {
   }

   public Approval(String name, boolean approved) {
      this.name = name;
      this.approved = approved;
   }

   public String getName() {
      return name;
   }

   public boolean isApproved() {
      return approved;
   }
}
