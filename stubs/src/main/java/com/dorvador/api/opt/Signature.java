package com.dorvador.api.opt;

import com.dorvador.api.ApiException;
import com.dorvador.api.Doc;
import com.dorvador.api.Op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Stand-in for the licensed OFD engine: signatures. The service that holds seals and
 * certificates isn't here; each signature is recorded with its values and a digest of the pages.
 */
public class Signature {

    /**
     * A digital signature (sign), a timestamp (timeStamp) or a seal (sealId and setSeal); gives
     * the new signature's index.
     */
    public static final Sign Sign = new Sign();

    public static class Sign extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Input in = (Input) input;
            Map<String, Object> values = new LinkedHashMap<>(in);
            if (Boolean.TRUE.equals(in.get("sign"))) {
                values.put("kind", "sign");
            } else if (Boolean.TRUE.equals(in.get("timeStamp"))) {
                values.put("kind", "timestamp");
            } else if (in.get("sealId") != null && in.get("pages") != null) {
                Common.Range.indexes(in.get("pages"), doc.pages.size());
                values.put("kind", "seal");
            } else {
                throw new ApiException("nothing to sign");
            }
            return doc.sign(values);
        }

        public static class Input extends HashMap<String, Object> {
            public void setAlgorithmID(String v) {
                put("algorithmID", v);
            }

            public void setOesName(String v) {
                put("oesName", v);
            }

            public void setPassword(String v) {
                put("password", v);
            }

            public void setPrivateCertName(String v) {
                put("privateCertName", v);
            }

            public void setPublicCertName(String v) {
                put("publicCertName", v);
            }

            public void setStampApplySign(boolean v) {
                put("stampApplySign", v);
            }

            public void setSign(boolean v) {
                put("sign", v);
            }

            public void setAdaptOES(boolean v) {
                put("adaptOES", v);
            }

            public void setTimeStamp(boolean v) {
                put("timeStamp", v);
            }

            public void setSealId(String v) {
                put("sealId", v);
            }

            public void setSeal(float x, float y, Common.Range pages) {
                put("x", x);
                put("y", y);
                put("pages", pages);
            }
        }
    }

    /**
     * The number of signatures.
     */
    public static final GetSignCount GetSignCount = new GetSignCount();

    public static class GetSignCount extends Op {
        @Override
        protected Object run(Doc doc, Object input) {
            return doc.signs.size();
        }
    }

    /**
     * Each signature's values.
     */
    public static final GetSignInfo GetSignInfo = new GetSignInfo();

    public static class GetSignInfo extends Op {
        @Override
        protected Object run(Doc doc, Object input) {
            Output out = new Output();
            for (Element s : doc.signs) {
                Map<String, String> values = new LinkedHashMap<>();
                for (Attribute a : s.attributes()) {
                    values.put(a.getName(), a.getValue());
                }
                out.signs.add(values);
            }
            return out;
        }

        public static class Output {
            private final List<Map<String, String>> signs = new ArrayList<>();

            public List<Map<String, String>> getSigns() {
                return signs;
            }
        }
    }

    /**
     * Tells, for each signature of the range, whether its digest still matches the pages.
     */
    public static final Verify Verify = new Verify();

    public static class Verify extends Op {
        @Override
        protected Object run(Doc doc, Object input) throws Exception {
            Output out = new Output();
            String digest = doc.digest();
            for (int i : Common.Range.indexes(((Input) input).get("range"), doc.signs.size())) {
                out.results.put(i, digest.equals(doc.signs.get(i).attributeValue("digest")));
            }
            return out;
        }

        public static class Input extends HashMap<String, Object> {
            public void setRange(Common.Range v) {
                put("range", v);
            }
        }

        public static class Output {
            private final Map<Integer, Boolean> results = new LinkedHashMap<>();

            /**
             * Signature index to whether it still matches.
             */
            public Map<Integer, Boolean> getResults() {
                return results;
            }
        }
    }
}
