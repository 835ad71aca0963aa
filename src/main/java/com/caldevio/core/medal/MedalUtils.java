/*
 * Maps condition type strings to IssueType constants through a lookup table built once, when the
 * enum is initialized. An unknown or null string resolves to other.
 */
package com.caldevio.core.medal;

import java.util.HashMap;
import java.util.Map;

public class MedalUtils {

    public enum IssueType {
        books("books"),
        times("times"),
        count("count"),
        continuous("continuous"),
        holiday("holiday"),
        first("first"),
        other("other");

        private String type;

        IssueType(String type) {
            this.type = type;
        }

        /**
         * Filled by the static block after all constants exist; getIssueType depends on that
         * having run.
         */
        private static Map<String, IssueType> issueTypeMap;

        public String getType() {
            return type;
        }

        public static IssueType getIssueType(String type) {
            IssueType issueType = issueTypeMap.get(type);
            if (issueType == null) {
                issueType = other;
            }
            return issueType;
        }

        static {
            // Keys are each constant's type string, which here equals its name. Lookups are
            // case-sensitive, so 'Books' falls through to other.
            issueTypeMap = new HashMap<String, IssueType>(){{
                for (IssueType issueType : IssueType.values()) {
                    put(issueType.getType(), issueType);
                }
            }};
        }
    }
}
