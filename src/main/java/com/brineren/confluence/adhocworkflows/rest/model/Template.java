package com.brineren.confluence.adhocworkflows.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A workflow template offered for the page: its id and name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Template {

   private long id;
   private String name;

   public Template() {
   }

   public Template(long id, String name) {
      this.id = id;
      this.name = name;
   }

   public long getId() {
      return id;
   }

   public String getName() {
      return name;
   }
}
