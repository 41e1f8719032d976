package com.brineren.workflow.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Where a page stands in its workflow: the current state's name and whether that state is final.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PageStatus {

   private String state;
   private boolean finalState;

   public PageStatus() {
   }

   public PageStatus(String state, boolean finalState) {
      this.state = state;
      this.finalState = finalState;
   }

   public String getState() {
      return state;
   }

   public boolean isFinalState() {
      return finalState;
   }
}
