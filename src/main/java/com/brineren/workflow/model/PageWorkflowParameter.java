/*
 * Pairs a parameter name with its value on a page for XML or JSON transfer; field access lets JAXB
 * fill the private fields through the no-argument constructor, without setters.
 */
package com.brineren.workflow.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The value a workflow parameter has on a page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PageWorkflowParameter {

   private String name;
   private String value;

   public PageWorkflowParameter() {
   }

   public PageWorkflowParameter(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }
}
