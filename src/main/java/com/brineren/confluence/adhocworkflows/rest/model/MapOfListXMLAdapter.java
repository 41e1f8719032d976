/*
 * Converts a map of parameter lists, keyed by name, to and from a list of key-tagged entries that
 * JAXB can bind, so the map can travel in XML. marshal walks the map in its iteration order into
 * Entry objects. unmarshal rebuilds a LinkedHashMap from those entries in list order, so an
 * ordered map keeps its order after a round trip.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.PageWorkflowParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB cannot bind a map of lists: the map goes over the wire as a list of entries, each with its key and its
 * parameters, for example {@code <entry key="Users"><parameter>...</parameter></entry>}. The key order is kept.
 */
public class MapOfListXMLAdapter extends XmlAdapter<MapOfListXMLAdapter.Entries, Map<String, List<PageWorkflowParameter>>> {

   @XmlAccessorType(XmlAccessType.FIELD)
   public static class Entries {
      @XmlElement(name = "entry")
      private List<Entry> entries = new ArrayList<>();
   }

   @XmlAccessorType(XmlAccessType.FIELD)
   public static class Entry {
      @XmlAttribute
      private String key;
      @XmlElement(name = "parameter")
      private List<PageWorkflowParameter> parameters = new ArrayList<>();
   }

   @Override
   public Map<String, List<PageWorkflowParameter>> unmarshal(Entries entries) {
      if (entries == null) {
         return null;
      }
      Map<String, List<PageWorkflowParameter>> map = new LinkedHashMap<>();
      // A key given twice keeps the later entry's parameters. An entry with no key attribute is
      // stored under the null key, which LinkedHashMap allows.
      for (Entry entry : entries.entries) {
         map.put(entry.key, entry.parameters);
      }
      return map;
   }

   @Override
   public Entries marshal(Map<String, List<PageWorkflowParameter>> map) {
      if (map == null) {
         return null;
      }
      Entries entries = new Entries();
      for (Map.Entry<String, List<PageWorkflowParameter>> item : map.entrySet()) {
         Entry entry = new Entry();
         entry.key = item.getKey();
         // The map's own list is handed over, not copied, and it replaces the empty default; a
         // null value stays null.
         entry.parameters = item.getValue();
         entries.entries.add(entry);
      }
      return entries;
   }
}
