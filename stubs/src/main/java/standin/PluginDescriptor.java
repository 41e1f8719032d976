// Stand-in host (the wiki server's plug-in loader): what atlassian-plugin.xml declares.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads atlassian-plugin.xml from the class path once, at construction, loading every named class
 * as it goes, so a class that cannot be found fails the constructor.
 */
class PluginDescriptor
{
    record Action(Class<?> type, String method, Map<String, String> results) {}

    record Rest(String path, String version, List<String> packages) {}

    final Map<String, Class<?>> components = new LinkedHashMap<>();
    /** By "/namespace/name". */
    final Map<String, Action> actions = new HashMap<>();
    final List<Rest> rests = new ArrayList<>();
    /** The wiki macros, by name. */
    final Map<String, Class<?>> macros = new LinkedHashMap<>();

    PluginDescriptor() throws Exception
    {
        Element root;
        try (InputStream in = PluginDescriptor.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml"))
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Element component : children(root, "component"))
            components.put(component.getAttribute("key"), Class.forName(component.getAttribute("class")));
        for (Element xwork : children(root, "xwork"))
        for (Element pack : children(xwork, "package"))
        {
            for (Element action : children(pack, "action"))
            {
                Map<String, String> results = new HashMap<>();
                for (Element result : children(action, "result"))
                    results.put(result.getAttribute("name"), result.getTextContent().trim());
                String method = action.getAttribute("method");
                actions.put(pack.getAttribute("namespace") + "/" + action.getAttribute("name"),
                        new Action(Class.forName(action.getAttribute("class")), method.isEmpty() ? "execute" : method, results));
            }
        }
        for (Element rest : children(root, "rest"))
        {
            List<String> packages = new ArrayList<>();
            for (Element pack : children(rest, "package"))
                packages.add(pack.getTextContent().trim());
            rests.add(new Rest(rest.getAttribute("path"), rest.getAttribute("version"), packages));
        }
        for (Element macro : children(root, "macro"))
            macros.put(macro.getAttribute("name"), Class.forName(macro.getAttribute("class")));
    }

    private static List<Element> children(Element parent, String tag)
    {
        List<Element> elements = new ArrayList<>();
        // getElementsByTagName matches descendants at any depth, not only direct children.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            elements.add((Element) nodes.item(i));
        return elements;
    }
}
