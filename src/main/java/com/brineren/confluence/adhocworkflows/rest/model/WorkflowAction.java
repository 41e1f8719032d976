/*
 * A data-transfer bean that tells a page's workflow client which states, approvals, involved
 * users, templates, roles and contributors apply, plus flags for parameters, tasks, ad hoc mode,
 * space-admin rights, approval comments and signing. It is marshalled by JAXB as an "action"
 * element. The caller fills it through the setters and the public params map, then returns it. It
 * holds no logic of its own, so every value depends on the code that populates it.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.InputField;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.PageWorkflowParameter;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * With field access, JAXB reads and writes the private fields directly, so each field name becomes
 * an element name. Renaming a field changes the serialized shape clients see, while the getter and
 * setter names play no part in it.
 */
@XmlRootElement(name="action")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowAction {

   private List<String> states;
   private List<Approval> approvals;
   @Deprecated
   private List<InputField> inputFields;
   private List<User> involvedUsers;
   private List<Template> templates;
   private boolean showParameters;
   private boolean initParameters;
   private boolean hasParameters;
   private boolean tasksAllowed;
   private boolean adhoc;
   private PageStatus pageStatus;
   private String messageHtml;
   private boolean spaceAdmin;
   private String spaceKey;
   /**
    * Starts false, so an action whose builder never calls the setter asks for no approval comment.
    */
   private boolean requireApprovalComment = false;
   /**
    * The element is named after this field, eSignature, not after the getESignature accessor pair.
    */
   private String eSignature;
   private boolean hasSigning = false;
   private UsersQuerySearchResults contributors;
   private List<String> roles;

   /**
    * Public with no accessors, so callers assign it directly. The XmlJavaTypeAdapter names the
    * class that converts this map of lists to and from a form JAXB can bind.
    */
   @XmlElement 
   @XmlJavaTypeAdapter(MapOfListXMLAdapter.class)   
   @SuppressWarnings("checkstyle:VisibilityModifier")
   public Map<String, List<PageWorkflowParameter>> params;

   /**
    * These setters store the list reference as given, with no copy. Later changes the caller makes
    * to that list still show up when the action is serialized.
    */
   public void setStates(List<String> states) {
      this.states = states;
   }
   
   public void setApprovals(List<Approval> approvals) {
	     this.approvals = approvals;
   }

   public List<String> getStates() {
      return this.states;
   }

   public List<Approval> getApprovals() {
      return approvals;
   }

   public List<InputField> getInputFields() {
      return inputFields;
   }

   public void setInputFields(List<InputField> inputFields) {
      this.inputFields = inputFields;
   }

   public boolean isShowParameters() {
	   return showParameters;
   }

	/**
	 * @param showParameters
	 *            Does this workflow expose parameters to UI and they need explicit trigger?
	 */
	public void setShowParameters(boolean showParameters) {
		this.showParameters = showParameters;
	}

	/**
	 * @return Should parameters tab open by default?
	 */
	public boolean isInitParameters() {
		return initParameters;
	}

	/**
	 * @param initParameters
	 *            Should parameters tab open by default?
	 */
	public void setInitParameters(boolean initParameters) {
		this.initParameters = initParameters;
	}

   public List<User> getInvolvedUsers() {
      return involvedUsers;
   }


   public void setInvolvedUsers(List<User> involvedUsers) {
      this.involvedUsers = involvedUsers;
   }

   public boolean isAdhoc() {
      return adhoc;
   }

   public void setAdhoc(boolean adhoc) {
      this.adhoc = adhoc;
   }

   public boolean isHasParameters() {
      return hasParameters;
   }

public void setHasParameters(boolean hasParameters) {
      this.hasParameters = hasParameters;
   }

public PageStatus getPageStatus() {
   return pageStatus;
}

public void setPageStatus(PageStatus pageStatus) {
   this.pageStatus = pageStatus;
}

 public void setTemplates(List<Template> templates) {
	      this.templates = templates;
	   }

	   public List<Template> getTemplates() {
	      return templates;
	   }

	   public boolean isTasksAllowed() {
		      return tasksAllowed;
		   }

	   public void setTasksAllowed(boolean tasksAllowed) {
		      this.tasksAllowed = tasksAllowed;
	}

	public String getMessageHtml() {
		return messageHtml;
	}

	public void setMessageHtml(String messageHtml) {
		this.messageHtml = messageHtml;
	}

	public boolean isSpaceAdmin() {
		return spaceAdmin;
	}

	public void setSpaceAdmin(boolean spaceAdmin) {
		this.spaceAdmin = spaceAdmin;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

   public boolean isRequireApprovalComment() {
      return requireApprovalComment;
   }

   public void setRequireApprovalComment(boolean requireApprovalComment) {
      this.requireApprovalComment = requireApprovalComment;
   }

   public UsersQuerySearchResults getContributors() {
      return contributors;
   }

   public void setContributors(UsersQuerySearchResults contributors) {
      this.contributors = contributors;
   }

   public String getESignature() {
      return eSignature;
   }

   public void setESignature(String eSignature) {
      this.eSignature = eSignature;
   }

   public boolean isHasSigning() {
      return hasSigning;
   }

   public void setHasSigning(boolean hasSigning) {
      this.hasSigning = hasSigning;
   }

   public void setRoles(List<String> roles) {
      this.roles=roles;
   }

   public List<String> getRoles() {
      return this.roles;
   }
}
