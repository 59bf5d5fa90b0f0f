/*
 * Spring component that registers each of the injected system operation beans with the shared
 * BizOptFlow under a fixed string key, so that a flow node naming that key runs the matching bean.
 * Registration happens only in the post-construct hook, after every field below has been injected.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import jakarta.annotation.PostConstruct;

import net.evnerix.platform.dde.engine.BizOptFlow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ASystemOperationRegister {
    @Autowired
    protected BizOptFlow bizOptFlow;
    @Autowired
    protected UnitFilterOperation unitFilterOperation;
    @Autowired
    protected UserFilterOperation userFilterOperation;
    @Autowired
    protected UserManagerOperation userManagerOperation;
    @Autowired
    protected UnitManagerOperation unitManagerOperation;
    @Autowired
    protected UserRoleManagerOperation userRoleManagerOperation;
    @Autowired
    protected UserUnitManagerOperation userUnitManagerOperation;
    @Autowired
    protected UserRoleQueryOperation userRoleQueryOperation;
    @Autowired
    protected UserUnitQueryOperation userUnitQueryOperation;
    @Autowired
    protected DictionaryOperation dictionaryOperation;
    @Autowired
    protected NotificationOperation notificationOperation;
    @Autowired
    protected LogWriteOperation logWriteOperation;
    @Autowired
    protected LogQueryOperation logQueryOperation;
    @Autowired
    protected SerialNumberOperation serialNumberOperation;
    @Autowired
    protected SessionDataOperation sessionDataOperation;
    @Autowired
    protected WorkCalendarOperation workCalendarOperation;

    /**
     * This runs once, after injection is complete, so every field is non-null when it is read
     * here.
     */
    @PostConstruct
    void registerOperation() {
        // The keys are literal strings; changing one changes the name a flow node must use to
        // reach that bean.
        bizOptFlow.registerOperation("unitFilter", unitFilterOperation);
        bizOptFlow.registerOperation("userFilter", userFilterOperation);
        bizOptFlow.registerOperation("userManager", userManagerOperation);
        bizOptFlow.registerOperation("unitManager", unitManagerOperation);
        bizOptFlow.registerOperation("userRoleM", userRoleManagerOperation);
        bizOptFlow.registerOperation("userUnitM", userUnitManagerOperation);
        bizOptFlow.registerOperation("userRoleQ", userRoleQueryOperation);
        bizOptFlow.registerOperation("userUnitQ", userUnitQueryOperation);
        bizOptFlow.registerOperation("dictionary", dictionaryOperation);
        bizOptFlow.registerOperation("notice", notificationOperation);
        bizOptFlow.registerOperation("logWrite", logWriteOperation);
        bizOptFlow.registerOperation("logQuery", logQueryOperation);
        bizOptFlow.registerOperation("serialNumber", serialNumberOperation);
        bizOptFlow.registerOperation("sessionData", sessionDataOperation);
        bizOptFlow.registerOperation("workCalendar", workCalendarOperation);
    }
}
