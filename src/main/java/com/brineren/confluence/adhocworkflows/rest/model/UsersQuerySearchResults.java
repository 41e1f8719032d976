package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The users a user search found, and how many matched in all (more than the list when it was cut).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UsersQuerySearchResults {

   private List<User> users;
   private int total;

   public UsersQuerySearchResults() {
   }

   public UsersQuerySearchResults(List<User> users, int total) {
      this.users = users;
      this.total = total;
   }

   public List<User> getUsers() {
      return users;
   }

   public int getTotal() {
      return total;
   }
}
