/*
 * Parses wiki-style workflow markup into a Workflow, rewrites one {workflow} parameter in place,
 * writes the model as JSON and checks JSON against a class-path schema. Parsing runs in two
 * layers: Reader finds every macro tag with TAG up front and builds a tree of Node objects,
 * closing structural macros by their own close tag and keeping other macros' bodies as raw text.
 * readWorkflow, readState and readParameter then walk that tree into states, approvals, parameters
 * and kept elements, stopping with a MarkupException at the first problem. JSON output goes
 * through toJson and attributesToJson, which rename keys through JSON_KEYS and type the values by
 * the boolean, item and list key sets.
 */
package com.brineren.confluence.workflow.restv2.accessor;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.MarkupElement;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.WorkflowElement;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads workflow markup into the model, writes the model as the JSON the translator reads, and checks JSON against a
 * bundled schema.
 * <p>
 * Markup is made of wiki macros, each closed by its own name: {workflow:name=...|description=...} holds
 * {workflowparameter:Name|type=user|description=...}default value{workflowparameter}, {state:Name|submit=Next|...} with
 * its {approval:Name|users=...|groups=...}{approval}, and any other macro (trigger, pagefooter, ...), which is kept as
 * written. A macro's first parameter without a key is its name; the others are key=value, separated by |.
 */
public class WorkflowMarkupManager
{
    /**
     * Matches one macro tag: group 1 is the name (a letter, then word characters or hyphens) and
     * group 2 the text after the colon, or null when there is no colon; braces cannot occur
     * inside. "{state:Review|submit=Next}" gives "state" and "Review|submit=Next", while "{state}"
     * gives a null group 2, which the reader takes as a close.
     */
    private static final Pattern TAG = Pattern.compile("\\{([A-Za-z][\\w-]*)(?::([^{}]*))?\\}");
    /** Macros whose body holds other macros of the model; any other macro's body is kept as text. */
    private static final Set<String> STRUCTURAL = Set.of("workflow", "state", "approval");

    /** Markup parameter and macro names -> the keys of the JSON form, where they differ. */
    private static final Map<String, String> JSON_KEYS = new HashMap<>();
    /**
     * Keys whose value is written as a JSON boolean; only "true", in any case, gives true, so a
     * bare "|final", which parameters stores as "true", becomes true.
     */
    private static final Set<String> BOOLEAN_KEYS = Set.of("final", "assignable");
    /** Names lists written as {items: [...]}; an empty value gives no item. */
    private static final Set<String> ITEM_KEYS = Set.of("users", "groups", "selectedApprover", "selectedApprovers",
            "preassignedUsers", "preassignedGroups");
    /**
     * Keys written as a JSON array of the comma-separated, trimmed values: "page, blogpost" gives
     * ["page","blogpost"].
     */
    private static final Set<String> LIST_KEYS = Set.of("contentTypes");

    /**
     * Parameter keys arrive in lower case from parameters, so each camel-case JSON key is
     * registered under its lower-case form, e.g. "duedate" maps to "dueDate".
     */
    static
    {
        for (String key : Arrays.asList("dueDate", "approveLabel", "rejectLabel", "selectedApprover", "selectedApprovers",
                "preassignedUsers", "preassignedGroups", "changeDueDate", "hideFromPath", "hideSelection", "rememberAssignees",
                "allowedAssignGroups", "allowedAssignUsers", "versionsCompleted", "pageFooter", "pageHeader", "hasLabel",
                "adminUsers", "stickyLabels", "updateStatus", "visibleContentTypes"))
            JSON_KEYS.put(key.toLowerCase(), key);
        // The remaining entries rename hyphenated or singular names; macro names such as trigger
        // and task become the plural array keys that toJson appends kept macros to.
        JSON_KEYS.put("workflow-instructions", "instructions");
        JSON_KEYS.put("read-ack", "readAck");
        JSON_KEYS.put("trigger", "triggers");
        JSON_KEYS.put("task", "tasks");
        JSON_KEYS.put("condition", "conditions");
        JSON_KEYS.put("content", "contentTypes");
        JSON_KEYS.put("progresstracker", "displayProgressTracker");
        JSON_KEYS.put("label", "labels");
        JSON_KEYS.put("invertlabel", "invertLabels");
    }

    /**
     * Never throws for bad markup: the returned workflow then carries the reason as its error message.
     */
    public Workflow parseFromWikiMarkup(String markup)
    {
        // The raw markup is stored before parsing, so it stays on the workflow even when parsing
        // fails.
        Workflow workflow = new Workflow();
        workflow.setMarkup(markup);
        try
        {
            // Null markup reads as empty text, which ends with the message that the markup has no
            // {workflow} macro.
            readWorkflow(new Reader(markup == null ? "" : markup).workflow(), workflow);
        }
        catch (MarkupException e)
        {
            workflow.setErrorMessage(e.getMessage());
        }
        return workflow;
    }

    /**
     * The markup with one parameter of its {workflow} macro set, or removed when the value is null.
     */
    public String setWorkflowAttribute(String markup, String key, String value)
    {
        Matcher tag = TAG.matcher(markup);
        while (tag.find())
        {
            // Only the first tag named workflow, in any case, is rewritten; when there is none the
            // markup comes back unchanged.
            if (tag.group(1).equalsIgnoreCase("workflow"))
            {
                // Keys read from the markup are lower case, so key replaces or removes an existing
                // parameter only when given in lower case; a replaced key keeps its place, a new
                // one is appended at the end.
                Map<String, String> parameters = parameters(tag.group(2));
                if (value == null)
                    parameters.remove(key);
                else
                    parameters.put(key, value);
                // The unnamed first parameter, under key "", is written back as its bare value:
                // "{workflow:Review|active=true}" with key "active" and a null value gives
                // "{workflow:Review}", and with no parameters left the tag becomes "{workflow}".
                String written = parameters.entrySet().stream()
                        .map(e -> e.getKey().isEmpty() ? e.getValue() : e.getKey() + "=" + e.getValue())
                        .collect(Collectors.joining("|"));
                return markup.substring(0, tag.start()) + "{workflow" + (written.isEmpty() ? "" : ":" + written) + "}"
                        + markup.substring(tag.end());
            }
        }
        return markup;
    }

    /**
     * The workflow as JSON: name, active, description and the other workflow parameters, parameters, and states with
     * their transitions and approvals. Other macros are listed under their JSON key (e.g. trigger under triggers, an
     * approval's condition under conditions).
     */
    public String convertToJson(com.brineren.workflow.model.Workflow workflow)
    {
        // The attributes other than the one named by Workflow.DISABLED become keys; "active" is
        // put afterwards from isActive, so it replaces any attribute of that key.
        JSONObject json = toJson(workflow, Collections.singleton(com.brineren.workflow.model.Workflow.DISABLED));
        json.put("active", workflow.isActive());
        // The parameters key is written only when there are parameters; putOpt leaves out a null
        // value, description or options, and the type is written in its markup form.
        if (!workflow.getParameters().isEmpty())
        {
            JSONArray parameters = new JSONArray();
            for (WorkflowParameter parameter : workflow.getParameters())
                parameters.put(new JSONObject().put("name", parameter.getName()).put("type", parameter.getType().toMarkup())
                        .putOpt("value", parameter.getValue()).putOpt("description", parameter.getDescription())
                        .putOpt("options", parameter.getOptions()));
            json.put("parameters", parameters);
        }
        JSONArray states = new JSONArray();
        for (State state : workflow.getStates())
        {
            // The attribute named by State.TRANSITIONS is skipped, and the transitions are written
            // instead from getTransitions as one object of key to target state.
            JSONObject jsonState = toJson(state, State.TRANSITIONS);
            if (!state.getTransitions().isEmpty())
                jsonState.put("transitions", new JSONObject(state.getTransitions()));
            if (!state.getApprovals().isEmpty())
            {
                JSONArray approvals = new JSONArray();
                for (Approval approval : state.getApprovals())
                    approvals.put(toJson(approval, Collections.emptySet()));
                jsonState.put("approvals", approvals);
            }
            states.put(jsonState);
        }
        // states is always written, as an empty array when the workflow has none.
        json.put("states", states);
        return json.toString();
    }

    /**
     * Empty when the JSON meets the schema of the given class path resource, else the validator's messages.
     */
    public Optional<String> validateJsonMarkup(String json, String schemaResource)
    {
        // getResourceAsStream resolves the name relative to this class's package unless it starts
        // with "/"; a missing resource gives a message rather than an exception.
        try (InputStream schema = WorkflowMarkupManager.class.getResourceAsStream(schemaResource))
        {
            if (schema == null)
                return Optional.of("No schema " + schemaResource);
            // The schema is loaded again on each call; a ValidationException carries every
            // violation, and the messages are joined one per line.
            SchemaLoader.load(new JSONObject(new JSONTokener(schema))).validate(new JSONObject(json));
            return Optional.empty();
        }
        catch (ValidationException e)
        {
            return Optional.of(String.join("\n", e.getAllMessages()));
        }
        catch (IOException e)
        {
            // An IOException from the schema stream is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The element's own attributes, minus the skipped names, form the object; name is put after
     * them, and each kept macro is appended under its JSON key. JSONObject.append always builds an
     * array, so one {trigger} gives "triggers":[{...}] and a second one is added to that array.
     */
    private static JSONObject toJson(WorkflowElement element, Collection<String> skipped)
    {
        JSONObject json = attributesToJson(element.getAttributes(), skipped);
        json.put("name", element.getName());
        for (MarkupElement macro : element.getElements())
        {
            // A kept macro's parameters are converted with nothing skipped; its unnamed first
            // parameter becomes name and its raw text becomes body, and putOpt omits either when
            // null.
            JSONObject jsonMacro = attributesToJson(macro.getAttributes(), Collections.emptySet());
            jsonMacro.putOpt("name", macro.getValue()).putOpt("body", macro.getBody());
            json.append(JSON_KEYS.getOrDefault(macro.getMacro(), macro.getMacro()), jsonMacro);
        }
        return json;
    }

    /**
     * Each attribute is renamed through JSON_KEYS and then typed by the renamed key: users "a,b"
     * gives {"items":["a","b"]} and an empty value gives {"items":[]}, the items not trimmed; a
     * key in no set stays a string.
     */
    private static JSONObject attributesToJson(Map<String, String> attributes, Collection<String> skipped)
    {
        JSONObject json = new JSONObject();
        attributes.forEach((name, value) -> {
            String key = JSON_KEYS.getOrDefault(name, name);
            // skipped holds markup names, so it is checked against the name before renaming.
            if (skipped.contains(name))
                return;
            if (BOOLEAN_KEYS.contains(key))
                json.put(key, Boolean.parseBoolean(value));
            else if (ITEM_KEYS.contains(key))
                json.put(key, new JSONObject().put("items", new JSONArray(value.isEmpty() ? new String[0] : value.split(","))));
            else if (LIST_KEYS.contains(key))
                json.put(key, new JSONArray(Arrays.stream(value.split(",")).map(String::trim).toArray()));
            else
                json.put(key, value);
        });
        return json;
    }

    /**
     * Reads the workflow's name and parameters, then its child macros in order: states and
     * parameters go into the model, an approval at this level is an error, and any other macro is
     * kept as an element.
     */
    private void readWorkflow(Node node, Workflow workflow) throws MarkupException
    {
        read(node, workflow, "The workflow has no name");
        for (Node child : node.children)
        {
            if (child.macro.equals("state"))
            {
                State state = new State();
                read(child, state, "A state of the workflow has no name");
                // A state name already taken stops parsing before the second state is added.
                if (workflow.getState(state.getName()) != null)
                    throw new MarkupException("The state " + state.getName() + " is defined twice");
                readState(child, state);
                workflow.getStates().add(state);
            }
            else if (child.macro.equals("workflowparameter"))
                workflow.getParameters().add(readParameter(child));
            else if (child.macro.equals("approval"))
                throw new MarkupException("The approval " + child.value + " is not inside a state");
            else
                workflow.getElements().add(child.toElement());
        }
        // Targets are checked in a second pass, once every state is known, so a state may point to
        // one defined after it; the first unknown target ends parsing.
        for (State state : workflow.getStates())
        {
            for (Map.Entry<String, String> transition : state.getTransitions().entrySet())
            {
                if (workflow.getState(transition.getValue()) == null)
                    throw new MarkupException("The state " + state.getName() + " goes on " + transition.getKey()
                            + " to " + transition.getValue() + ", which is not a state of the workflow");
            }
        }
    }

    /**
     * An approval is read with its name and may hold only non-structural macros, which it keeps; a
     * {workflow} or {state} inside a state, or any structural macro inside an approval, is an
     * error. Any other macro stays as an element of the state.
     */
    private void readState(Node node, State state) throws MarkupException
    {
        for (Node child : node.children)
        {
            if (child.macro.equals("approval"))
            {
                Approval approval = new Approval();
                read(child, approval, "An approval of the state " + state.getName() + " has no name");
                for (Node inner : child.children)
                {
                    if (STRUCTURAL.contains(inner.macro))
                        throw new MarkupException("The approval " + approval.getName() + " holds a {" + inner.macro + "} macro");
                    approval.getElements().add(inner.toElement());
                }
                state.getApprovals().add(approval);
            }
            else if (STRUCTURAL.contains(child.macro))
                throw new MarkupException("The state " + state.getName() + " holds a {" + child.macro + "} macro");
            else
                state.getElements().add(child.toElement());
        }
    }

    /**
     * The name comes from name= or else the first bare parameter; the type defaults to "string"
     * and must be known to WorkflowParameterType.fromMarkup. Only edit=false, in any case, makes
     * the parameter not editable.
     */
    private WorkflowParameter readParameter(Node node) throws MarkupException
    {
        String name = node.attributes.containsKey("name") ? node.attributes.get("name") : node.value;
        if (name == null || name.isBlank())
            throw new MarkupException("A parameter of the workflow has no name");
        String typeName = node.attributes.getOrDefault("type", "string");
        WorkflowParameterType type = WorkflowParameterType.fromMarkup(typeName);
        if (type == null)
            throw new MarkupException("The parameter " + name + " has an unknown type: " + typeName);
        // The trimmed body is the default value; it is never null here, since Reader returns a
        // non-structural node only after setting its body.
        WorkflowParameter parameter = new WorkflowParameter(name.trim(), type, node.body.trim());
        parameter.setDescription(node.attributes.get("description"));
        parameter.setOptions(node.attributes.get("options"));
        parameter.setEditable(!"false".equalsIgnoreCase(node.attributes.get("edit")));
        return parameter;
    }

    /** The name (first parameter or name=...) and the other parameters of a workflow, state or approval. */
    private static void read(Node node, WorkflowElement element, String noName) throws MarkupException
    {
        // A copy is taken so that removing name leaves the node's own map as it was; name= wins
        // over the first bare parameter, and the name is stored trimmed but not among the
        // attributes.
        Map<String, String> attributes = new LinkedHashMap<>(node.attributes);
        String name = attributes.containsKey("name") ? attributes.remove("name") : node.value;
        if (name == null || name.isBlank())
            throw new MarkupException(noName);
        element.setName(name.trim());
        element.getAttributes().putAll(attributes);
    }

    /** key=value parameters, keys in lower case; a first parameter without a key is kept under "". */
    private static Map<String, String> parameters(String text)
    {
        // The text is split on |: a part with = after its first character gives a lower-case key
        // and a trimmed value, a first part without one is kept under "", and later bare words
        // become flags set to "true", blank ones dropped. "Review|submit=Next|final" gives
        // ""=Review, submit=Next, final=true; a repeated key keeps its first place but takes the
        // last value.
        Map<String, String> parameters = new LinkedHashMap<>();
        if (text == null)
            return parameters;
        String[] parts = text.split("\\|");
        for (int i = 0; i < parts.length; i++)
        {
            int equals = parts[i].indexOf('=');
            if (equals > 0)
                parameters.put(parts[i].substring(0, equals).trim().toLowerCase(), parts[i].substring(equals + 1).trim());
            else if (i == 0)
                parameters.put("", parts[i].trim());
            else if (!parts[i].isBlank())
                parameters.put(parts[i].trim().toLowerCase(), "true");
        }
        return parameters;
    }

    /**
     * One macro tag of the parse tree with its parameters; structural nodes gather child nodes,
     * while other nodes keep their body as raw text.
     */
    private static final class Node
    {
        final String macro;
        final String value;
        final Map<String, String> attributes;
        final List<Node> children = new ArrayList<>();
        String body;

        Node(MatchResult tag)
        {
            // The name is lowered so that later comparisons can use lower case; the unnamed first
            // parameter is taken out of the attributes as value.
            macro = tag.group(1).toLowerCase();
            attributes = parameters(tag.group(2));
            value = attributes.remove("");
        }

        /**
         * The element gets this node's attribute map, without the value, and its body.
         */
        MarkupElement toElement()
        {
            return new MarkupElement(macro, value, attributes, body);
        }

        /**
         * Used in the not-closed message, e.g. "{state} Review".
         */
        String describe()
        {
            return "{" + macro + "}" + (value == null ? "" : " " + value);
        }
    }

    /** Reads the macros of the markup in order; a macro ends at the first {name} of its own name at its level. */
    private static final class Reader
    {
        private final String text;
        /**
         * Every tag of the text, found once up front; next is the index of the next tag to read
         * and is shared by the recursive read calls.
         */
        private final List<MatchResult> tags;
        private int next;

        Reader(String text)
        {
            this.text = text;
            this.tags = TAG.matcher(text).results().collect(Collectors.toList());
        }

        /**
         * Macros before the first {workflow} are read whole and dropped, so one of them left
         * unclosed ends parsing with its own error.
         */
        Node workflow() throws MarkupException
        {
            while (next < tags.size())
            {
                Node node = read();
                if (node.macro.equals("workflow"))
                    return node;
            }
            throw new MarkupException("The markup has no {workflow} macro");
        }

        private Node read() throws MarkupException
        {
            // Consumes the open tag, then reads up to its close either as raw text or as child
            // macros.
            MatchResult open = tags.get(next++);
            Node node = new Node(open);
            if (!STRUCTURAL.contains(node.macro))
            {
                // Kept as written: the body ends at the matching close, counting the same macro nested inside.
                int depth = 1;
                // Open tags of the same name raise depth and bare closes lower it, while other
                // tags are passed over; {trigger:a}{trigger:b}x{trigger}{trigger} closes at the
                // fourth tag, depth going 2, 1, 0.
                for (int i = next; i < tags.size(); i++)
                {
                    MatchResult tag = tags.get(i);
                    if (tag.group(1).equalsIgnoreCase(node.macro) && (depth += tag.group(2) == null ? -1 : 1) == 0)
                    {
                        // Moving next past the close lets the caller go on after the whole macro.
                        node.body = text.substring(open.end(), tag.start());
                        next = i + 1;
                        return node;
                    }
                }
            }
            else
            {
                // Inside a structural macro each tag is either a close or starts a child read,
                // which moves next past that child.
                while (next < tags.size())
                {
                    MatchResult tag = tags.get(next);
                    String name = tag.group(1).toLowerCase();
                    // A bare close of another structural macro, such as {state} reached while
                    // reading {workflow}, means this macro was never closed.
                    if (tag.group(2) == null && STRUCTURAL.contains(name))
                    {
                        if (!name.equals(node.macro))
                            break;
                        node.body = text.substring(open.end(), tag.start());
                        next++;
                        return node;
                    }
                    node.children.add(read());
                }
            }
            // Reached when the tags run out, or after such a stray close.
            throw new MarkupException("The macro " + node.describe() + " is not closed");
        }
    }

    /**
     * Checked exception used only while parsing; parseFromWikiMarkup turns its message into the
     * workflow's error message.
     */
    private static final class MarkupException extends Exception
    {
        MarkupException(String message)
        {
            super(message);
        }
    }
}
