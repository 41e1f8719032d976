/*
 * Converts a server workflow, held as nested maps, lists and strings, into a cloud workflow map
 * plus a CloudTranslation recording what could not be carried over. toCloud first gathers
 * unsupported top-level parameters and unknown root elements, then copies name, description,
 * parameters and states. getCloudStates and getCloudApprovals collect unsupported state and
 * approval keys into sets that are appended to the same set as the top-level entry. Before
 * reporting, collected keys are renamed through UNSUPPORTED_KEYS_DICTIONARY to lowercase markup
 * names. A state's transitions map is edited in place, so the input map is changed by translation.
 */
package com.brineren.confluence.translator.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;

public class ServerWorkflow {
    /**
     * STATE, APPROVAL and WORKFLOW label the nested sets inside unsupportedParameters; the two
     * UNSUPPORTED_ names are the error categories passed to addErrors.
     */
    private static final String STATE = "state";
    private static final String APPROVAL = "approval";
    private static final String STATES = "states";
    private static final String UNSUPPORTED_ELEMENTS = "unsupportedElements";
    private static final String UNSUPPORTED_PARAMETERS = "unsupportedParameters";

    //Top level unsupported parameters. These are the ones we wish to log in unsupported part of CloudTranslation.
    private static final String CONTENT_TYPES = "contentTypes";
    private static final String DISPLAY_PROGRESS_TRACKER = "displayProgressTracker";

    //Approve/Reject states/dialog supported parameters
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String COLOUR = "colour";
    private static final String FINAL = "final";
    private static final String DUE_DATE = "dueDate";
    private static final String TRANSITIONS = "transitions";
    private static final String APPROVALS = "approvals";
    private static final String SUBMIT = "submit";
    private static final String SELECT = "select";
    private static final String WORKFLOW = "workflow";
    private static final String LABEL = "label";
    private static final String PARAMETERS = "parameters";
    private static final String EDITABLE = "editable";
    private static final String TYPE = "type";
    private static final String LIST = "list";
    private static final String OPTIONS = "options";
    private static final String VALUE = "value";
    private static final String APPROVE_LABEL = "approveLabel";
    private static final String REJECT_LABEL = "rejectLabel";
    private static final String MINIMUM = "minimum";
    private static final String CREDENTIALS = "credentials";
    private static final String ASSIGNABLE = "assignable";
    private static final String USERS = "users";
    private static final String GROUPS = "groups";
    private static final String SELECTED_APPROVER = "selectedApprover";
    private static final String SELECTED_APPROVERS = "selectedApprovers";
    private static final String USER_PASSWORD = "user+password";
    private static final String PREASSIGNED_USERS = "preassignedUsers";
    private static final String ITEMS = "items";
    private static final String PREASSIGNED_GROUPS = "preassignedGroups";
    private static final String CONDITIONS = "conditions";

    /**
     * Root keys dropped silently: they are neither copied into the cloud workflow nor reported.
     */
    private static final Set<String> ROOT_ELEMENTS_TO_BE_IGNORED = new HashSet(Arrays.asList(
        "active",
        "blobTriggers",
        "key"
    ));

    /**
     * Approval keys skipped by the unsupported-key scan; for conditions, getCloudApprovals reports
     * each condition's type instead of the key itself.
     */
    private static final Set<String> APPROVAL_PARAMETERS_TO_BE_IGNORED = new HashSet(Arrays.asList(
        "visibleContentTypes",
        "conditions"
    ));

    /**
     * Root keys reported under the workflow entry by isUnsupportedParameter;
     * getRootUnsupportedElements excludes them so each is reported only once.
     */
    private static final Set<String> WORKFLOW_UNSUPPORTED_PARAMETERS = new HashSet(Arrays.asList(
        "adminUsers",
        "invertLabels",
        "labels",
        "stickyLabels",
        "updateStatus",
        "hasLabel",
        "label"
    ));
    /**
     * These are excluded from root elements and reported as parameters only conditionally:
     * contentTypes when its list size is not 2, displayProgressTracker when it is absent.
     */
    private static final Set<String> WORKFLOW_UNSUPPORTED_SPECIAL_PARAMETERS = new HashSet(Arrays.asList(
        "contentTypes",
        "displayProgressTracker"
    ));

    /**
     * Root keys that are translated; any root key outside this set and the three sets above ends
     * up in unsupportedElements.
     */
    private static final Set<String> ROOT_SUPPORTED_ELEMENTS = new HashSet(Arrays.asList(
        "name",
        "description",
        "states",
        "parameters"
    ));

    /**
     * Any state key outside this set is reported under the state entry.
     */
    private static final Set<String> STATE_SUPPORTED_PARAMETERS = new HashSet(Arrays.asList(
        "name",
        "description",
        "colour",
        "final",
        "dueDate",
        "transitions",
        "approvals"
    ));

    /**
     * Approval keys outside this set and APPROVAL_PARAMETERS_TO_BE_IGNORED are reported under the
     * approval entry.
     */
    private static final Set<String> APPROVAL_SUPPORTED_PARAMETERS = new HashSet(Arrays.asList(
        "name",
        "description",
        "approveLabel",
        "rejectLabel",
        "minimum",
        "credentials",
        "assignable",
        "users",
        "groups",
        "selectedApprover",
        "selectedApprovers",
        "preassignedUsers",
        "preassignedGroups"
    ));

    /**
     * Renames server keys to the names shown in reports, e.g. a collected "readAck" is reported as
     * "read-ack"; keys not listed here are reported unchanged.
     */
    private static final Map<String, String> UNSUPPORTED_KEYS_DICTIONARY = new HashMap<String, String>() {{
            put("pageFooter", "pagefooter");
            put("instructions", "workflow-instructions");
            put("readAck", "read-ack");
            put("triggers", "trigger");
            put("changeDueDate", "changeduedate");
            put("hideFromPath", "hidefrompath");
            put("contentTypes", "content");
            put("hideSelection", "hideselection");
            put("displayProgressTracker", "progresstracker");
            put("versionsCompleted", "versionscompleted");
            put("pageHeader", "pageheader");
            put("hasLabel", "haslabel");
            put("tasks", "task");
            put("labels", "label");
            put("invertLabels", "invertlabel");
            put("adminUsers", "adminusers");
            put("stickyLabels", "stickylabels");
            put("updateStatus", "updatestatus");
            put("rememberAssignees", "rememberassignees");
            put("allowedAssignGroups", "allowedassigngroups");
            put("allowedAssignUsers", "allowedassignusers");
        }
    };

    /**
     * The server workflow as given; toCloud reads it and may rewrite nested transitions maps.
     */
    private final Map<String, Object> workflow;

    /**
     * Lombok generates builder().workflow(map).build(); toCloud dereferences the map, so it must
     * not be null.
     */
    @Builder
    ServerWorkflow(Map<String, Object> workflow) {
        this.workflow = workflow;
    }

    public CloudTranslation toCloud() {

        // Must run before getCloudStates, which appends state and approval entries to this same
        // set.
        Set<Object> unsupportedParameters = getUnsupportedParameters();
        Set<Object> rootUnsupportedElements = getRootUnsupportedElements();

        Map<String, Object> cloudWorkflow = new HashMap<>();
        addNameAndDescription(workflow, cloudWorkflow);
        // A missing parameters key leaves no parameters entry, while states is always written (as
        // an empty list when absent).
        Collection<?> parameters = (Collection) workflow.get(PARAMETERS);
        if (null != parameters) {
            cloudWorkflow.put(PARAMETERS, getCloudParameters(parameters));
        }
        cloudWorkflow.put(STATES, getCloudStates(unsupportedParameters));

        // addErrors is called only for non-empty sets, so a fully supported workflow reaches the
        // caller with the empty messages map.
        CloudTranslation cloudTranslation = CloudTranslation.builder().workflow(cloudWorkflow).messages(new HashMap<>()).build();
        if (!rootUnsupportedElements.isEmpty()) {
            // Root elements are renamed here; entries in unsupportedParameters were already
            // renamed when they were built.
            convertKeysToMarkupStyle(rootUnsupportedElements);
            cloudTranslation.addErrors(UNSUPPORTED_ELEMENTS, rootUnsupportedElements);
        }
        if (!unsupportedParameters.isEmpty()) {
            cloudTranslation.addErrors(UNSUPPORTED_PARAMETERS, unsupportedParameters);
        }
        return cloudTranslation;
    }

    /**
     * Each parameter becomes an editable entry labelled by its name, and type "list" becomes
     * "options", e.g. {name: Reviewer, type: list, options: "a,b"} gives {name: Reviewer,
     * editable: true, type: options, label: Reviewer, options: "a,b"}. The parallel stream only
     * touches a new map per element, and toList keeps input order.
     */
    private List<Map<String, Object>> getCloudParameters(Collection<?> parameters) {
        return parameters
            .parallelStream()
            .map(e -> (Map<String, Object>) e)
            .map(parameter -> {
                Map<String, Object> cloudParameter = new HashMap<>();
                addNameAndDescription(parameter, cloudParameter);
                cloudParameter.put(EDITABLE, true);
                // type, value and options must be strings when present; any other type throws
                // ClassCastException.
                String type = (String) parameter.get(TYPE);
                if (null != type) {
                    cloudParameter.put(TYPE, LIST.equals(type) ? OPTIONS : type);
                }
                // label is written even when name is missing, giving a null label.
                cloudParameter.put(LABEL, parameter.get(NAME));
                String value = (String) parameter.get(VALUE);
                if (null != value) {
                    cloudParameter.put(VALUE, value);
                }
                String options = (String) parameter.get(OPTIONS);
                if (null != options) {
                    cloudParameter.put(OPTIONS, options);
                }
                return cloudParameter;
            })
            .collect(Collectors.toList());
    }

    private List<Map<String, Object>> getCloudStates(Set<Object> unsupportedParameters) {
        Set<Object> statesUnsupportedParameters = new HashSet<>();
        Set<Object> approvalsUnsupportedParameters = new HashSet<>();
        Collection<?> states = (Collection) workflow.get(STATES);
        // With no states, the result is empty and no state or approval entries are added to
        // unsupportedParameters.
        if (states == null) {
            return new ArrayList<>();
        }
        // Sequential: the lambda adds to shared, non-thread-safe sets
        List<Map<String, Object>> cloudStates = states
            .stream()
            .map(e -> (Map<String, Object>) e)
            .map(state -> {
                // The inner stream collects into its own set before addAll touches the shared set,
                // so only the outer loop writes to it.
                statesUnsupportedParameters
                    .addAll(
                        state
                            .keySet()
                            .parallelStream()
                            .filter(e -> !STATE_SUPPORTED_PARAMETERS.contains(e))
                            .collect(Collectors.toSet())
                    );
                Map<String, Object> cloudState = new HashMap<>();
                addNameAndDescription(state, cloudState);
                // colour is copied even when absent, producing a null entry.
                cloudState.put(COLOUR, state.get(COLOUR));
                Boolean isFinal = (Boolean) state.get(FINAL);
                if (null != isFinal) {
                    cloudState.put(FINAL, isFinal);
                }
                String dueDate = (String) state.get(DUE_DATE);
                if (null != dueDate) {
                    cloudState.put(DUE_DATE, dueDate);
                }
                Object transitions = state.get(TRANSITIONS);
                if (null != transitions) {
                    Map<String, String> cloudTransitions = (Map<String, String>) transitions;
                    // The input map is changed in place, e.g. {submit: Review} becomes {select:
                    // Review}; an existing select value is overwritten.
                    if (cloudTransitions.containsKey(SUBMIT)) { //Rename server's submit to cloud's select.
                        cloudTransitions.put(SELECT, cloudTransitions.get(SUBMIT));
                        cloudTransitions.remove(SUBMIT);
                        cloudState.put(TRANSITIONS, cloudTransitions);
                    } else {
                        cloudState.put(TRANSITIONS, transitions);
                    }
                }
                Object approvals = state.get(APPROVALS);
                if (null != approvals) {
                    // One approval set is shared by all states, so unsupported approval keys
                    // appear once under a single approval entry whatever state they came from.
                    List<Map<String, Object>> cloudApprovals = getCloudApprovals(approvalsUnsupportedParameters, (Collection) approvals);
                    cloudState.put(APPROVALS, cloudApprovals);
                }
                return cloudState;
            })
            .collect(Collectors.toList());
        // Each level is wrapped as a one-entry map, {state: [...]} or {approval: [...]}, next to
        // the {workflow: [...]} entry in the same set.
        if (!statesUnsupportedParameters.isEmpty()) {
            convertKeysToMarkupStyle(statesUnsupportedParameters);
            unsupportedParameters.add(Collections.singletonMap(STATE, statesUnsupportedParameters));
        }
        if (!approvalsUnsupportedParameters.isEmpty()) {
            convertKeysToMarkupStyle(approvalsUnsupportedParameters);
            unsupportedParameters.add(Collections.singletonMap(APPROVAL, approvalsUnsupportedParameters));
        }
        return cloudStates;
    }

    /**
     * Builds cloud approvals in input order and adds each approval's unknown keys and condition
     * types to the caller's set.
     */
    private static List<Map<String, Object>> getCloudApprovals(Set<Object> approvalsUnsupportedParameters, Collection<?> approvals) {
        // Sequential: the lambda adds to a shared, non-thread-safe set
        return approvals
            .stream()
            .map(e -> (Map<String, Object>) e)
            .map(approval -> {
                Map<String, Object> cloudApproval = new HashMap<>();
                addNameAndDescription(approval, cloudApproval);

                approvalsUnsupportedParameters.addAll(approval.entrySet().parallelStream().
                    filter(entry -> !APPROVAL_SUPPORTED_PARAMETERS.contains(entry.getKey()))
                    .filter(entry -> !APPROVAL_PARAMETERS_TO_BE_IGNORED.contains(entry.getKey()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet())
                );

                // conditions must be a list of maps; each condition's type value is reported
                // rather than the conditions key.
                List<Object> conditions = (List<Object>) approval.get(CONDITIONS);
                if (null != conditions) {
                    approvalsUnsupportedParameters.addAll(
                        conditions
                            .parallelStream()
                            .map(e -> (Map<String, String>) e)
                            .map(e -> e.get(TYPE))
                            .collect(Collectors.toSet())
                    );
                }

                String approveLabel = (String) approval.get(APPROVE_LABEL);
                if (null != approveLabel) {
                    cloudApproval.put(APPROVE_LABEL, approveLabel);
                }
                String rejectLabel = (String) approval.get(REJECT_LABEL);
                if (null != rejectLabel) {
                    cloudApproval.put(REJECT_LABEL, rejectLabel);
                }
                // minimum is a string and "1" is omitted, e.g. "2" is copied and "1" or absent
                // leaves no entry.
                String minimum = (String) approval.get(MINIMUM);
                if (null != minimum && !"1".equals(minimum)) { //"1" is the default.
                    cloudApproval.put(MINIMUM, minimum);
                }
                // Any non-null credentials value becomes "user+password".
                String credentials = (String) approval.get(CREDENTIALS);
                if (null != credentials) {
                    cloudApproval.put(CREDENTIALS, USER_PASSWORD);
                }
                // Only true is copied; false and absent both leave the key out.
                Boolean assignable = (Boolean) approval.get(ASSIGNABLE);
                if (null != assignable) {
                    if (assignable) {
                        cloudApproval.put(ASSIGNABLE, true);
                    }
                }
                // These merge several server keys into preassignedUsers and preassignedGroups,
                // which is why users, groups and the selected-approver keys count as supported yet
                // are not copied directly.
                addPreassignedUsers(approval, cloudApproval);
                addPreassignedGroups(approval, cloudApproval);
                return cloudApproval;
            })
            .collect(Collectors.toList());
    }

    /**
     * Keys passing all four filters, e.g. root keys {name, states, key, pageHeader, labels} yield
     * {pageHeader}, which toCloud reports as "pageheader".
     */
    private Set<Object> getRootUnsupportedElements() {

        return workflow.keySet()
            .parallelStream()
            .filter(e -> !ROOT_SUPPORTED_ELEMENTS.contains(e))
            .filter(e -> !ROOT_ELEMENTS_TO_BE_IGNORED.contains(e))
            .filter(e -> !WORKFLOW_UNSUPPORTED_PARAMETERS.contains(e))
            .filter(e -> !WORKFLOW_UNSUPPORTED_SPECIAL_PARAMETERS.contains(e))
            .collect(Collectors.toSet());

    }

    /**
     * Returns an empty set or a set holding one {workflow: keys} map, e.g. root {labels,
     * contentTypes: [one item]} without displayProgressTracker gives {workflow: {label, content,
     * progresstracker}}.
     */
    private Set<Object> getUnsupportedParameters() {

        Set<Object> unsupportedParametersKeys = this.workflow.entrySet()
            .parallelStream()
            .filter(ServerWorkflow::isUnsupportedParameter)
            .map(Entry::getKey)
            .collect(Collectors.toSet());
        // displayProgressTracker is reported when absent, not when present.
        if (!this.workflow.containsKey(DISPLAY_PROGRESS_TRACKER)) {
            unsupportedParametersKeys.add(DISPLAY_PROGRESS_TRACKER);
        }
        Set<Object> unsupportedParameters = new HashSet<>();

        if (!unsupportedParametersKeys.isEmpty()) {
            convertKeysToMarkupStyle(unsupportedParametersKeys);
            unsupportedParameters.add(Collections.singletonMap(WORKFLOW, unsupportedParametersKeys));
        }
        return unsupportedParameters;
    }

    private static boolean isUnsupportedParameter(Entry<String, Object> entry) {
        // && binds tighter than ||, so contentTypes is unsupported only when its list size is not
        // 2 (its value must be a List), while keys in WORKFLOW_UNSUPPORTED_PARAMETERS are
        // unsupported whenever present.
        return CONTENT_TYPES.equals(entry.getKey()) && ((List) entry.getValue()).size() != 2 || WORKFLOW_UNSUPPORTED_PARAMETERS.contains(entry.getKey());
    }

    /**
     * Loops over the dictionary rather than the given set, so the set can be edited during the
     * loop, e.g. {readAck, foo} becomes {read-ack, foo}; nested map entries never match a
     * dictionary key and stay as they are.
     */
    private static void convertKeysToMarkupStyle(Set<Object> unsupported) {
        // Sequential: the given set is modified and is not thread-safe
        UNSUPPORTED_KEYS_DICTIONARY.keySet().stream().forEach(key -> {
            if (unsupported.contains(key)) {
                unsupported.remove(key);
                unsupported.add(UNSUPPORTED_KEYS_DICTIONARY.get(key));
            }
        });
    }

    /**
     * name is always written, even as null; description only when present.
     */
    private static void addNameAndDescription(Map<String, Object> source, Map<String, Object> target) {
        target.put(NAME, source.get(NAME));
        String description = (String) source.get(DESCRIPTION);
        if (null != description) {
            target.put(DESCRIPTION, description);
        }
    }

    /**
     * Merges the items lists of preassignedUsers, users, selectedApprover and selectedApprovers
     * into one trimmed set, e.g. users [" ann", "bob"] plus selectedApprover ["ann"] gives {ann,
     * bob}. Each present map must hold an items list; nothing is written when the set ends up
     * empty.
     */
    private static void addPreassignedUsers(Map<String, Object> source, Map<String, Object> target) {
        Map<String, Set<String>> preassignedUsersMap = new HashMap<>();
        //Sets to avoid duplication
        Set<String> usersSet = new HashSet<>();
        Map<String, List<String>> preassignedUsers = (Map<String, List<String>>) source.get(PREASSIGNED_USERS);
        if (null != preassignedUsers) {
            usersSet.addAll(preassignedUsers.get(ITEMS).stream()
                .map(String::trim)
                .collect(Collectors.toList()));
        }
        Map<String, List<String>> users = (Map<String, List<String>>) source.get(USERS);
        if (null != users) {
            usersSet.addAll(users.get(ITEMS).stream()
                .map(String::trim)
                .collect(Collectors.toList()));
        }
        Map<String, List<String>> selectedApprover = (Map<String, List<String>>) source.get(SELECTED_APPROVER);
        if (null != selectedApprover) {
            usersSet.addAll(selectedApprover.get(ITEMS).stream()
                .map(String::trim)
                .collect(Collectors.toList()));
        }
        Map<String, List<String>> selectedApprovers = (Map<String, List<String>>) source.get(SELECTED_APPROVERS);
        if (null != selectedApprovers) {
            usersSet.addAll(selectedApprovers.get(ITEMS).stream()
                .map(String::trim)
                .collect(Collectors.toList()));
        }
        if (!usersSet.isEmpty()) {
            preassignedUsersMap.put(ITEMS, usersSet);
            target.put(PREASSIGNED_USERS, preassignedUsersMap);
        }
    }

    /**
     * Same merge as addPreassignedUsers for preassignedGroups and groups, writing
     * preassignedGroups only when at least one trimmed name results.
     */
    private static void addPreassignedGroups(Map<String, Object> source, Map<String, Object> target) {
        //Sets to avoid duplication
        Map<String, Set<String>> preassignedGroupsMap = new HashMap<>();
        Set<String> groupsSet = new HashSet<>();
        Map<String, List<String>> preassignedGroups = (Map<String, List<String>>) source.get(PREASSIGNED_GROUPS);
        if (null != preassignedGroups) {
            groupsSet.addAll(preassignedGroups.get(ITEMS).stream()
                .map(String::trim)
                .collect(Collectors.toList()));
        }
        Map<String, List<String>> groups = (Map<String, List<String>>) source.get(GROUPS);
        if (null != groups) {
            groupsSet.addAll(groups.get(ITEMS).stream()
                .map(String::trim)
                .collect(Collectors.toList()));
        }
        if (!groupsSet.isEmpty()) {
            preassignedGroupsMap.put(ITEMS, groupsSet);
            target.put(PREASSIGNED_GROUPS, preassignedGroupsMap);
        }
    }
}
