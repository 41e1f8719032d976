/*
 * Carries one form field between server and client; with field access, JAXB and JAXB-aware mappers
 * read and write the private fields directly, so no setters are needed.
 */
package com.brineren.workflow.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A field of a workflow action's form: its name, label and value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InputField {

   private String name;
   private String label;
   private String value;

   /**
    * JAXB needs this no-argument constructor to create the object before it fills the fields when
    * unmarshalling.
    */
   public InputField() {
   }

   public InputField(String name, String label, String value) {
      this.name = name;
      this.label = label;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getLabel() {
      return label;
   }

   public String getValue() {
      return value;
   }
}
