/*
 * Decides whether a phone number looks valid against a list of country prefix rules, each of which
 * may carry a trunk pattern and mobile sub-prefixes with minimum lengths. isValid strips
 * separators and picks the first rule in list order whose prefix begins the number. If none
 * matches and the number has no leading plus, it falls back to the rule matching the user's own
 * phone. The chosen rule then checks the mobile sub-prefix and the total length.
 */
package com.fenbevan.getapp.models;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResponseApiValidatePhonesDB {
    private String prefix;
    private String trunk;
    /**
     * An empty or null list makes every number under this prefix valid.
     */
    private List<MobilesEntity> mobiles;

    public String getPrefix() {
        return prefix;
    }

    public String getTrunk() {
        return trunk;
    }

    public List<MobilesEntity> getMobiles() {
        return mobiles;
    }

    public static class MobilesEntity {
        private String prefix;
        private int minLen;

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * Rule order decides ties: with "+3" listed before "+39", "+3" wins. No matching rule means
     * true; an empty string after cleaning means false.
     */
    public static boolean isValid(ArrayList<ResponseApiValidatePhonesDB> prefixList, String phoneStr, Person me) {
        phoneStr = phoneStr.replaceAll(" ", "")
                .replaceAll("/", "")
                .replaceAll("_", "")
                .replaceAll("-", "");

        // "0039 333-1234567" becomes "+393331234567" here.
        if (phoneStr.startsWith("00")) {
            phoneStr = "+" + phoneStr.substring(2);
        }
        if (phoneStr.length() == 0) {
            return false;
        }

        int prefixMatch = -1;
        for (int i = 0; i < prefixList.size(); i++) {
            String prefix = prefixList.get(i).getPrefix();

            if (phoneStr.startsWith(prefix)) {
                prefixMatch = i;
                break;
            }
        }

        //default to me
        if (prefixMatch == -1 && phoneStr.charAt(0) != '+') {
            for (int i = 0; i < prefixList.size(); i++) {
                String prefix = prefixList.get(i).getPrefix();

                if (me.getPhone().startsWith(prefix)) {
                    prefixMatch = i;
                    break;
                }
            }
        }

        ResponseApiValidatePhonesDB correctPrefix = null;

        if (prefixMatch >= 0) {
            correctPrefix = prefixList.get(prefixMatch);
        }

        if (correctPrefix != null) {
            if (correctPrefix.getMobiles() == null || correctPrefix.getMobiles().size() == 0) {
                return true;
            }
            //trunk rule
            String withoutPrefix = phoneStr.replaceFirst("\\" + correctPrefix.getPrefix(), "");

            boolean isTrunk = correctPrefix.getTrunk() != null && correctPrefix.getTrunk().length() > 0;
            if (isTrunk) {

                Pattern regex = Pattern.compile(correctPrefix.getTrunk());
                Matcher m = regex.matcher(withoutPrefix);
                // When the trunk pattern matches at index 0, exactly one leading character is
                // dropped, whatever the match length, e.g. trunk "0" turns "0612" into "612".
                while (m.find()) {
                    if (m.start() == 0) {
                        withoutPrefix = withoutPrefix.substring(1);
                        break;
                    }
                }
            }
            //regional indicative check length
            for (MobilesEntity mob : correctPrefix.getMobiles()) {
                if (withoutPrefix.startsWith(mob.getPrefix())) {
                    int totalLenth = withoutPrefix.length() + correctPrefix.getPrefix().length();
                    return totalLenth >= mob.minLen;
                }
            }
            // A rule with mobiles that matches none of them rejects the number.
            return false;
        } else {
            return true;
        }
    }
}
