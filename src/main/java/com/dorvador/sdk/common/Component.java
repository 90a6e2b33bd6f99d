/*
 * Carries optional extras for one form conversion and the hooks that run around it. Callers chain
 * the setters, which each return this. The seal set stays null until the first addSeal. The
 * callBack and finish methods do nothing here, so a subclass overrides only those it needs: both
 * callBack variants fire after the data is in the packet and before conversion, and finish fires
 * after conversion whether it worked or not.
 */
package com.dorvador.sdk.common;

import com.dorvador.local.convert.DataType;
import com.dorvador.local.convert.PacketMain;
import com.dorvador.local.convert.model.SealInfo;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 表单转换的其他组件信息：续页标识、印章、安全信封，以及可覆盖的回调
 *
 */
public class Component {
    String hasNext;
    /**
     * Kept in the order added; created on the first addSeal.
     */
    Set<EleSeal> sealInfos;
    Envelope envelope;

    public Component setHasNext(String hasNext) {
        this.hasNext = hasNext;
        return this;
    }

    /**
     * EleSeal keeps Object's equals, so the set drops only the very same instance added twice; two
     * seals with equal values both stay.
     */
    public Component addSeal(EleSeal seal) {
        if (sealInfos == null) sealInfos = new LinkedHashSet<>();
        sealInfos.add(seal);
        return this;
    }

    public Component setEnvelope(Envelope envelope) {
        this.envelope = envelope;
        return this;
    }

    /**
     * 数据加入任务包后、转换前回调（不落地转换）
     *
     * @param pm       任务包
     * @param data     数据
     * @param dataType 数据类型
     * @param id       模板id
     * @param root     模板目录
     */
    public void callBack(PacketMain pm, String[] data, DataType dataType, String id, File root) {
    }

    /**
     * 数据加入任务包后、转换前回调
     *
     * @param pm     任务包
     * @param models 模板数据
     * @param root   模板目录
     */
    public void callBack(PacketMain pm, Model[] models, File root) {
    }

    /**
     * 转换结束（无论成败）后回调
     */
    public void finish() {
    }

    /**
     * 电子印章：印章服务名称和印章信息
     */
    public static class EleSeal {
        private String name;
        private SealInfo sealInfo;

        public EleSeal(String name, SealInfo info) {
            this.name = name;
            this.sealInfo = info;
        }

        public String getName() {
            return name;
        }

        public SealInfo getSealInfo() {
            return sealInfo;
        }
    }

    /**
     * 安全信封，日期为 yyyy-MM-dd
     */
    public static class Envelope {
        private String provider;
        private String password;
        private String pwdType;
        private String start;
        private String end;

        /**
         * Start and end are stored as given; nothing here checks their format or that start comes
         * before end.
         */
        public Envelope(String provider, String password, String pwdType, String start, String end) {
            this.provider = provider;
            this.password = password;
            this.pwdType = pwdType;
            this.start = start;
            this.end = end;
        }

        public String getProvider() {
            return provider;
        }

        public String getPassword() {
            return password;
        }

        public String getPwdType() {
            return pwdType;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }
    }
}
