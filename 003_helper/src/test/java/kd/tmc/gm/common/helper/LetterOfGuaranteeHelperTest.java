/*
 * Drives LetterOfGuaranteeHelper against an in-memory DataStore that is emptied before each test,
 * with user 5 in org 100, one stored org and a credit limit of 1000 total and 1000 available. Each
 * test builds letters and related records with save and fill, calls one helper method, and checks
 * both the object it passed in and the records reloaded through stored(). Credit checks go through
 * assertUse, which reads the letter's credit use bill and the limit's stored available amount, so
 * each expected figure is 1000 less whatever the letters still hold.
 */
package kd.tmc.gm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;

class LetterOfGuaranteeHelperTest {

    private static final String LG = "gm_letterofguarantee";

    private DynamicObject org;
    private DynamicObject limit;

    @BeforeEach
    void reset() {
        // The store is emptied first so records from an earlier test cannot be matched by the
        // helper's queries.
        DataStore.reset();
        // User id 5 is the value later expected in cancelledby and the user that grant() gives
        // permissions to.
        RequestContext.set(new RequestContext(5L, "tester", 100L));
        org = save("bos_org", "name", "Org");
        limit = save("cfm_creditlimit", "number", "CL-1", "totalamt", new BigDecimal("1000"),
                "avaramt", new BigDecimal("1000"));
    }

    @Test
    void cancelFieldsAndSuretyStatusFollowTheOperation() {
        // The debt points at the letter through srcbillid and srcentity, which is how the helper
        // finds it.
        DynamicObject letter = save(LG, "billno", "LG-1", "bizstatus", "registered");
        DynamicObject debt = save("fbd_suretydebt", "srcbillid", letter.getPkValue(), "srcentity", LG,
                "bizstatus", "registered");
        // Source id 1 is not the letter's id, so this debt must stay registered; it shows the
        // helper matches on srcbillid.
        DynamicObject otherDebt = save("fbd_suretydebt", "srcbillid", 1L, "srcentity", LG, "bizstatus", "registered");

        // "cancel" sets the letter's status, cancelledby from the request context user and a time,
        // and also cancels the linked surety debt in the store.
        LetterOfGuaranteeHelper.updateCancelRelFields(new DynamicObject[]{letter}, "cancel");
        assertEquals("cancelled", letter.getString("bizstatus"));
        assertEquals(5L, letter.getLong("cancelledby"));
        assertNotNull(letter.getDate("cancelledtime"));
        assertEquals("cancelled", stored(debt).getString("bizstatus"));
        assertEquals("registered", stored(otherDebt).getString("bizstatus"));

        // "uncancel" reverses both the letter fields and the stored debt status.
        LetterOfGuaranteeHelper.updateCancelRelFields(new DynamicObject[]{letter}, "uncancel");
        assertEquals("registered", letter.getString("bizstatus"));
        assertNull(letter.get("cancelledby"));
        assertEquals("registered", stored(debt).getString("bizstatus"));
    }

    @Test
    void creditLimitUseFollowsTheLetter() {
        save("cfm_credittype", "iscomprehensive", true);
        DynamicObject letter = BusinessDataServiceHelper.newDynamicObject(LG);
        // The id is set by hand so the unsaved letter already has the key that getCreditUseBill
        // looks up in assertUse.
        letter.set("id", DB.genLongId(LG));
        fill(letter, "billno", "LG-1", "billstatus", "A", "amount", new BigDecimal("300"), "applyorg", org,
                "finorginfo", save("bd_finorginfo", "name", "Bank"), "currency", save("bd_currency", "name", "CNY"),
                "guaranteevariety", save("cfm_financingvarieties", "name", "LG"), "creditlimit", limit);

        // Not stored yet: a pre-occupation of the whole amount.
        LetterOfGuaranteeHelper.preUseCreditLimit(new DynamicObject[]{letter});
        assertUse(letter, "300", "0", "700");
        SaveServiceHelper.save(new DynamicObject[]{letter});
        // After saving, the pre-occupation becomes real use: realamt goes from 0 to 300 while
        // available stays 700, because the 300 was already taken.
        LetterOfGuaranteeHelper.useCreditLimit(new DynamicObject[]{letter});
        assertUse(letter, "300", "300", "700");
        // Going back to pre-use clears realamt but keeps the 300 held.
        LetterOfGuaranteeHelper.change2PreUseCreditLimt(new DynamicObject[]{letter});
        assertUse(letter, "300", "0", "700");

        // Returning gives the 300 back (700 + 300 = 1000); cancelling the return takes it again
        // (1000 - 300 = 700).
        LetterOfGuaranteeHelper.returnCreditlimit(letter);
        assertAmount("1000", stored(limit).getBigDecimal("avaramt"));
        LetterOfGuaranteeHelper.cancelReturnCreditlimit(letter);
        assertAmount("700", stored(limit).getBigDecimal("avaramt"));

        DynamicObject apply = save("gm_letterofguaapply", "creditgratio", new BigDecimal("50"));
        // With false the application's ratio of 50 applies: 300 × 50% = 150 pre and real, leaving
        // 1000 - 150 = 850.
        LetterOfGuaranteeHelper.changeCreditLimit(letter, apply, false);
        assertUse(letter, "150", "150", "850");
        // With true the application's ratio becomes 100 and the use goes back to the full 300,
        // leaving 700.
        LetterOfGuaranteeHelper.changeCreditLimit(letter, apply, true);
        assertAmount("100", apply.getBigDecimal("creditgratio"));
        assertUse(letter, "300", "300", "700");
    }

    @Test
    void letterFromApplicationTakesOverItsCreditUse() {
        DynamicObject apply = save("gm_letterofguaapply", "billno", "AP-1", "creditlimit", limit,
                "amount", new BigDecimal("300"));
        // The application's use is stored directly, so nothing has yet been taken from the limit's
        // 1000 available.
        DynamicObject applyUse = save("cfm_credituse", "creditlimit", limit, "sourcebillid", apply.getPkValue(),
                "sourcetype", "gm_letterofguaapply", "preamount", new BigDecimal("300"), "creditratio",
                new BigDecimal("100"));
        DynamicObject letter = BusinessDataServiceHelper.newDynamicObject(LG);
        letter.set("id", DB.genLongId(LG));
        fill(letter, "billno", "LG-1", "billstatus", "A", "amount", new BigDecimal("300"), "creditlimit", limit,
                "sourcebillid", apply.getPkValue(), "sourcebilltype", "gm_letterofguaapply");

        // For a letter sourced from the application, pre-use adds the letter's id as a return row
        // on the application's use and creates the letter's own use; available is 1000 - 300 =
        // 700.
        LetterOfGuaranteeHelper.preUseCreditLimit(new DynamicObject[]{letter});
        DynamicObjectCollection returns = stored(applyUse).getDynamicObjectCollection("returnentry");
        assertEquals(List.of(letter.getPkValue()), returns.stream().map(r -> r.get("e_returnid")).toList());
        DynamicObject letterUse = CreditLimitServiceHelper.getCreditUseBill((Long) letter.getPkValue(), LG);
        assertEquals("LG-1", letterUse.getString("sourcebillno"));
        assertUse(letter, "300", "0", "700");

        // A letter without a limit only gives the application's occupation back.
        DynamicObject plain = save(LG, "sourcebillid", apply.getPkValue(), "amount", new BigDecimal("300"));
        LetterOfGuaranteeHelper.useCreditLimit(new DynamicObject[]{plain});
        // The plain letter adds a second return row even though it has no use of its own.
        assertEquals(2, stored(applyUse).getDynamicObjectCollection("returnentry").size());

        // A stored letter that now takes a limit confirms its own use in place of the application's.
        DynamicObject taking = save(LG, "sourcebillid", apply.getPkValue(), "amount", new BigDecimal("300"));
        // The limit is set only in memory; the stored record has none.
        taking.set("creditlimit", limit);
        LetterOfGuaranteeHelper.useCreditLimit(new DynamicObject[]{taking});
        // The third return row, index 2, belongs to this letter.
        assertEquals(taking.getPkValue(), stored(applyUse).getDynamicObjectCollection("returnentry").get(2).get("e_returnid"));
        // Its own use is confirmed at 300, and the first letter still holds 300, so 1000 - 300 -
        // 300 = 400.
        assertUse(taking, "300", "300", "400");
    }

    @Test
    void guaranteeUseRowsPerContractRow() {
        DynamicObject contract = save("gm_guaranteecontract", "billno", "GC-1");
        DynamicObject letter = save(LG, "billno", "LG-1", "amount", new BigDecimal("300"), "applyorg", org,
                "finorginfo", save("bd_finorginfo", "name", "Bank"));
        fill(letter.getDynamicObjectCollection("entry_gcontract").addNew(), "gcontract", contract,
                "gamount", new BigDecimal("100"), "gratio", new BigDecimal("50"), "gexchrate", BigDecimal.ONE);
        // This letter has no contract rows but already has a stored guarantee use row.
        DynamicObject without = save(LG, "billno", "LG-2");
        save("gm_guaranteeuse", "gsrcbillid", without.getPkValue(), "gcontract", contract);

        LetterOfGuaranteeHelper.saveGuaranteeUse(new DynamicObject[]{letter, without});
        DynamicObject[] uses = DataStore.load("gm_guaranteeuse", new QFilter[0]);
        // One row remains: the stale row for the letter without contracts is gone and one row is
        // written for the single contract row.
        assertEquals(1, uses.length);
        assertEquals(letter.getPkValue(), uses[0].getLong("gsrcbillid"));
        assertEquals("Bank", uses[0].getString("gcparty"));
        // 150 matches the letter amount 300 at the row's ratio 50% and rate 1.
        assertAmount("150", uses[0].getBigDecimal("gdebtamount"));
    }

    @Test
    void reissuedLetterNeedsPermissionOnItsOrg() {
        DynamicObject applyOrg = save("bos_org", "name", "Apply");
        DynamicObject reissued = save(LG, "isreissue", true, "org", org, "applyorg", applyOrg);
        DynamicObject normal = save(LG, "org", org, "applyorg", applyOrg);
        // Only the apply org is granted at first.
        grant(applyOrg);
        List<Long> ids = List.of((Long) reissued.getPkValue(), (Long) normal.getPkValue());
        // The reissued letter fails because it is checked against its org, which is not yet
        // granted; the normal letter alone passes on its apply org.
        assertFalse(LetterOfGuaranteeHelper.checkPermisionForIsreissue(ids, "gm"));
        assertTrue(LetterOfGuaranteeHelper.checkPermisionForIsreissue(List.of((Long) normal.getPkValue()), "gm"));
        grant(org);
        assertTrue(LetterOfGuaranteeHelper.checkPermisionForIsreissue(ids, "gm"));
    }

    @Test
    void entryGridChangesAndBeneficiaryHeader() {
        DynamicObject last = save(LG, "billno", "LG-1");
        beneficiary(last, "A", "bos_org");
        beneficiary(last, "B", "bd_bizpartner");
        SaveServiceHelper.save(new DynamicObject[]{last});
        DynamicObject next = BusinessDataServiceHelper.newDynamicObject(LG);
        beneficiary(next, "A", "bos_org");
        beneficiary(next, "B", "bd_bizpartner");
        // Rows differing only in id and seq are unchanged.
        assertFalse(LetterOfGuaranteeHelper.isChangePropForEntryGrid(last, next, "entryentity", "e_textbeneficiary"));
        next.getDynamicObjectCollection("entryentity").get(1).set("e_beneficiarytype", "other");
        // Changing the second row's beneficiary type is reported as a change through the list
        // overload.
        assertTrue(LetterOfGuaranteeHelper.isChangePropForEntryGrid(last, next,
                List.of("entry_gcontract", "entryentity"), List.of("gcomment", "e_textbeneficiary")));

        // With rows A (bos_org) and B (bd_bizpartner), the header takes bos_org and the text A
        // followed by the end flag.
        LetterOfGuaranteeHelper.updateBeneficiaryType(new DynamicObject[]{last});
        assertEquals("bos_org", last.getString("beneficiarytype"));
        assertEquals("A" + LetterOfGuaranteeHelper.getEndFlag(), last.getString("textbeneficiary"));
        last.getDynamicObjectCollection("entryentity").clear();
        // With no rows the header type is cleared to null and the beneficiary id to 0.
        LetterOfGuaranteeHelper.updateBeneficiaryType(new DynamicObject[]{last});
        assertNull(last.getString("beneficiarytype"));
        assertEquals(0L, last.getLong("beneficiary"));
    }

    /**
     * Reads the letter's credit use bill and the stored limit, so the three figures are checked
     * together after each step.
     */
    private void assertUse(DynamicObject letter, String preAmount, String realAmount, String available) {
        DynamicObject use = CreditLimitServiceHelper.getCreditUseBill((Long) letter.getPkValue(), LG);
        assertAmount(preAmount, use.getBigDecimal("preamount"));
        assertAmount(realAmount, use.getBigDecimal("realamt"));
        assertAmount(available, stored(limit).getBigDecimal("avaramt"));
    }

    private static void beneficiary(DynamicObject letter, String name, String type) {
        fill(letter.getDynamicObjectCollection("entryentity").addNew(), "e_textbeneficiary", name,
                "e_beneficiarytype", type);
    }

    private static void grant(DynamicObject org) {
        // Userid 5 matches the request context set in reset.
        save("bos_userperm", "userid", 5L, "org", org, "entity", LG, "permitem", "47150e89000000ac");
    }

    /**
     * Reloads by entity name and key, so the assertion sees what was saved and not the object in
     * memory.
     */
    private static DynamicObject stored(DynamicObject obj) {
        return DataStore.load(obj.getDataEntityType().getName(), obj.getPkValue());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 150 and 150.00 are equal; the message is only built on
        // failure.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    private static DynamicObject fill(DynamicObject obj, Object... fieldsAndValues) {
        // Values come in field/value pairs; an odd count reads past the end of the array.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldsAndValues);
        // The saved object is returned because it carries the key that the tests read.
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
