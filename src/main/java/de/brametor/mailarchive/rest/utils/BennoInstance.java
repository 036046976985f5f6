/*
 * Holds one archived mail instance as a value with no setters: the instance id, the mail id, the
 * id generation type, and an info string. The info string is derived from the id and a repository
 * file time.
 */
package de.brametor.mailarchive.rest.utils;

import de.brametor.mailarchive.utils.InstanceIdGenerationType;
import de.syrivo.mailarchive.rest.tools.BennoInstanceId;

import java.nio.file.attribute.FileTime;

public class BennoInstance {

    private String instanceId;
    private String instanceInfo;
    private String mailId;
    private InstanceIdGenerationType instanceIdGenerationType;

    /**
     * instanceInfo is built once here by BennoInstanceId.createInstanceInfo, so getInstanceInfo
     * returns that stored string rather than recomputing it.
     */
    public BennoInstance(String instanceId, String mailId, FileTime repoFileLastModifiedTime, InstanceIdGenerationType instanceIdGenerationType) {
        this.instanceId = instanceId;
        this.instanceInfo = BennoInstanceId.createInstanceInfo(instanceId, repoFileLastModifiedTime);
        this.mailId = mailId;
        this.instanceIdGenerationType = instanceIdGenerationType;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceInfo() {
        return instanceInfo;
    }

    public String getMailId() {
        return mailId;
    }

    public InstanceIdGenerationType getInstanceIdGenerationType() {
        return instanceIdGenerationType;
    }

}
