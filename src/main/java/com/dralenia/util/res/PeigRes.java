package com.dralenia.util.res;

/**
 * The app's texts. Each get_ method returns the text of its key in the language chosen with
 * setLang; LangTablesImpl reads them from the string resources (values and values-cs).
 */
public class PeigRes extends ResAbstract {

    public PeigRes(LangTables langTables) {
        super(langTables);
        setLang(LangTables.LANG_EN);
    }

    public String get_back() {
        return get("back");
    }

    public String get_camera_scan_qr_code() {
        return get("camera_scan_qr_code");
    }

    public String get_cancel() {
        return get("cancel");
    }

    public String get_certificate_error() {
        return get("certificate_error");
    }

    public String get_cf_add_comfort_factor_failure() {
        return get("cf_add_comfort_factor_failure");
    }

    public String get_cf_add_comfort_factor_success() {
        return get("cf_add_comfort_factor_success");
    }

    public String get_cf_create() {
        return get("cf_create");
    }

    public String get_cf_create_faceid() {
        return get("cf_create_faceid");
    }

    public String get_cf_create_faceid_hint() {
        return get("cf_create_faceid_hint");
    }

    public String get_cf_create_faceid_text() {
        return get("cf_create_faceid_text");
    }

    public String get_cf_create_fingerprint() {
        return get("cf_create_fingerprint");
    }

    public String get_cf_create_fingerprint_hint() {
        return get("cf_create_fingerprint_hint");
    }

    public String get_cf_create_fingerprint_text() {
        return get("cf_create_fingerprint_text");
    }

    public String get_cf_default_help_bt() {
        return get("cf_default_help_bt");
    }

    public String get_cf_default_help_nfc() {
        return get("cf_default_help_nfc");
    }

    public String get_cf_remove_comfort_factor() {
        return get("cf_remove_comfort_factor");
    }

    public String get_cf_remove_comfort_factor_failure() {
        return get("cf_remove_comfort_factor_failure");
    }

    public String get_cf_remove_comfort_factor_question() {
        return get("cf_remove_comfort_factor_question");
    }

    public String get_cf_remove_comfort_factor_success() {
        return get("cf_remove_comfort_factor_success");
    }

    public String get_confirmations_text() {
        return get("confirmations_text");
    }

    public String get_connection_error() {
        return get("connection_error");
    }

    public String get_continueKey() {
        return get("continueKey");
    }

    public String get_day_abbr() {
        return get("day_abbr");
    }

    public String get_devices() {
        return get("devices");
    }

    public String get_done() {
        return get("done");
    }

    public String get_error() {
        return get("error");
    }

    public String get_help() {
        return get("help");
    }

    public String get_id_change() {
        return get("id_change");
    }

    public String get_id_delete() {
        return get("id_delete");
    }

    public String get_id_new() {
        return get("id_new");
    }

    public String get_id_rechange() {
        return get("id_rechange");
    }

    public String get_id_reinit() {
        return get("id_reinit");
    }

    public String get_id_use() {
        return get("id_use");
    }

    public String get_id_xuse() {
        return get("id_xuse");
    }

    public String get_input_workspace() {
        return get("input_workspace");
    }

    public String get_join_workspace() {
        return get("join_workspace");
    }

    public String get_lang_cz() {
        return get("lang_cz");
    }

    public String get_lang_en() {
        return get("lang_en");
    }

    public String get_lf_allow_merge() {
        return get("lf_allow_merge");
    }

    public String get_lf_allow_remove() {
        return get("lf_allow_remove");
    }

    public String get_lf_bluetooth_verify_title() {
        return get("lf_bluetooth_verify_title");
    }

    public String get_lf_bt_help() {
        return get("lf_bt_help");
    }

    public String get_lf_bt_help2() {
        return get("lf_bt_help2");
    }

    public String get_lf_bt_select_device() {
        return get("lf_bt_select_device");
    }

    public String get_lf_bt_select_device_desc() {
        return get("lf_bt_select_device_desc");
    }

    public String get_lf_bt_verify_device() {
        return get("lf_bt_verify_device");
    }

    public String get_lf_change() {
        return get("lf_change");
    }

    public String get_lf_change_failed() {
        return get("lf_change_failed");
    }

    public String get_lf_change_success() {
        return get("lf_change_success");
    }

    public String get_lf_default_help() {
        return get("lf_default_help");
    }

    public String get_lf_faceid_title() {
        return get("lf_faceid_title");
    }

    public String get_lf_keyboard_confirm() {
        return get("lf_keyboard_confirm");
    }

    public String get_lf_keyboard_create() {
        return get("lf_keyboard_create");
    }

    public String get_lf_keyboard_create_hint() {
        return get("lf_keyboard_create_hint");
    }

    public String get_lf_keyboard_help() {
        return get("lf_keyboard_help");
    }

    public String get_lf_keyboard_help2() {
        return get("lf_keyboard_help2");
    }

    public String get_lf_keyboard_second_enter_failed() {
        return get("lf_keyboard_second_enter_failed");
    }

    public String get_lf_keyboard_verify() {
        return get("lf_keyboard_verify");
    }

    public String get_lf_keyboard_verify_title() {
        return get("lf_keyboard_verify_title");
    }

    public String get_lf_locked() {
        return get("lf_locked");
    }

    public String get_lf_nfc_help() {
        return get("lf_nfc_help");
    }

    public String get_lf_nfc_help2() {
        return get("lf_nfc_help2");
    }

    public String get_lf_nfc_select_device() {
        return get("lf_nfc_select_device");
    }

    public String get_lf_nfc_select_device_desc() {
        return get("lf_nfc_select_device_desc");
    }

    public String get_lf_nfc_verify_device() {
        return get("lf_nfc_verify_device");
    }

    public String get_lf_nfc_verify_title() {
        return get("lf_nfc_verify_title");
    }

    public String get_lf_picture_kb() {
        return get("lf_picture_kb");
    }

    public String get_lf_pin_kb() {
        return get("lf_pin_kb");
    }

    public String get_lf_recovery() {
        return get("lf_recovery");
    }

    public String get_lf_recovery_text_1() {
        return get("lf_recovery_text_1");
    }

    public String get_lf_recovery_text_2() {
        return get("lf_recovery_text_2");
    }

    public String get_lf_recovery_title_1() {
        return get("lf_recovery_title_1");
    }

    public String get_lf_recovery_title_2() {
        return get("lf_recovery_title_2");
    }

    public String get_lf_select_faceid() {
        return get("lf_select_faceid");
    }

    public String get_lf_technology_select() {
        return get("lf_technology_select");
    }

    public String get_lf_time_to_unlock() {
        return get("lf_time_to_unlock");
    }

    public String get_lf_touchid_text() {
        return get("lf_touchid_text");
    }

    public String get_lf_touchid_title() {
        return get("lf_touchid_title");
    }

    public String get_menu_hidden() {
        return get("menu_hidden");
    }

    public String get_menu_opensource() {
        return get("menu_opensource");
    }

    public String get_menu_visible() {
        return get("menu_visible");
    }

    public String get_message_aw() {
        return get("message_aw");
    }

    public String get_message_closed_meeting_room() {
        return get("message_closed_meeting_room");
    }

    public String get_message_communication_time_out() {
        return get("message_communication_time_out");
    }

    public String get_message_duplicit_identity() {
        return get("message_duplicit_identity");
    }

    public String get_message_duplicit_meeting_room() {
        return get("message_duplicit_meeting_room");
    }

    public String get_message_fsp() {
        return get("message_fsp");
    }

    public String get_message_global_replica_required() {
        return get("message_global_replica_required");
    }

    public String get_message_homeaim_error() {
        return get("message_homeaim_error");
    }

    public String get_message_locked_id() {
        return get("message_locked_id");
    }

    public String get_message_mct() {
        return get("message_mct");
    }

    public String get_message_met() {
        return get("message_met");
    }

    public String get_message_mi() {
        return get("message_mi");
    }

    public String get_message_missing_identity() {
        return get("message_missing_identity");
    }

    public String get_message_missing_off_line_reference() {
        return get("message_missing_off_line_reference");
    }

    public String get_message_mre() {
        return get("message_mre");
    }

    public String get_message_mwe() {
        return get("message_mwe");
    }

    public String get_message_obsolete_other_peig() {
        return get("message_obsolete_other_peig");
    }

    public String get_message_obsolete_this_peig() {
        return get("message_obsolete_this_peig");
    }

    public String get_message_ok() {
        return get("message_ok");
    }

    public String get_message_pfsp() {
        return get("message_pfsp");
    }

    public String get_message_rdf() {
        return get("message_rdf");
    }

    public String get_message_replica_impossible() {
        return get("message_replica_impossible");
    }

    public String get_message_replica_rut() {
        return get("message_replica_rut");
    }

    public String get_message_replica_urm() {
        return get("message_replica_urm");
    }

    public String get_message_replica_utr() {
        return get("message_replica_utr");
    }

    public String get_message_replica_verification() {
        return get("message_replica_verification");
    }

    public String get_message_seconary_communication_error() {
        return get("message_seconary_communication_error");
    }

    public String get_message_secondary_synchronization_failed() {
        return get("message_secondary_synchronization_failed");
    }

    public String get_message_ufo() {
        return get("message_ufo");
    }

    public String get_message_umsg_cr() {
        return get("message_umsg_cr");
    }

    public String get_message_umsg_cr_chars() {
        return get("message_umsg_cr_chars");
    }

    public String get_message_umsg_pc() {
        return get("message_umsg_pc");
    }

    public String get_message_umsg_pc_chars() {
        return get("message_umsg_pc_chars");
    }

    public String get_message_umsg_ssp() {
        return get("message_umsg_ssp");
    }

    public String get_message_umv() {
        return get("message_umv");
    }

    public String get_message_unknown_meeting_room() {
        return get("message_unknown_meeting_room");
    }

    public String get_message_unknown_secondary_service_provider() {
        return get("message_unknown_secondary_service_provider");
    }

    public String get_message_unknown_user() {
        return get("message_unknown_user");
    }

    public String get_message_unvalid_id() {
        return get("message_unvalid_id");
    }

    public String get_message_usp() {
        return get("message_usp");
    }

    public String get_mode() {
        return get("mode");
    }

    public String get_name_this_peig() {
        return get("name_this_peig");
    }

    public String get_new_tab() {
        return get("new_tab");
    }

    public String get_no() {
        return get("no");
    }

    public String get_no_activity() {
        return get("no_activity");
    }

    public String get_not_found() {
        return get("not_found");
    }

    public String get_notification_long_lev_1() {
        return get("notification_long_lev_1");
    }

    public String get_notification_long_lev_2() {
        return get("notification_long_lev_2");
    }

    public String get_notification_long_lev_3() {
        return get("notification_long_lev_3");
    }

    public String get_offline_label_login() {
        return get("offline_label_login");
    }

    public String get_offline_label_loginword() {
        return get("offline_label_loginword");
    }

    public String get_offline_label_password() {
        return get("offline_label_password");
    }

    public String get_ok() {
        return get("ok");
    }

    public String get_otp_label_login() {
        return get("otp_label_login");
    }

    public String get_otp_label_password() {
        return get("otp_label_password");
    }

    public String get_otp_login() {
        return get("otp_login");
    }

    public String get_pc_create_now() {
        return get("pc_create_now");
    }

    public String get_pc_create_now_text() {
        return get("pc_create_now_text");
    }

    public String get_peig_language() {
        return get("peig_language");
    }

    public String get_peig_name() {
        return get("peig_name");
    }

    public String get_peig_not_named() {
        return get("peig_not_named");
    }

    public String get_peig_recovery() {
        return get("peig_recovery");
    }

    public String get_peig_recovery_text_1() {
        return get("peig_recovery_text_1");
    }

    public String get_peig_recovery_text_2() {
        return get("peig_recovery_text_2");
    }

    public String get_peig_recovery_title_1() {
        return get("peig_recovery_title_1");
    }

    public String get_peig_recovery_title_2() {
        return get("peig_recovery_title_2");
    }

    public String get_personal_code_manage() {
        return get("personal_code_manage");
    }

    public String get_qr_error() {
        return get("qr_error");
    }

    public String get_qr_scan() {
        return get("qr_scan");
    }

    public String get_read_values_error() {
        return get("read_values_error");
    }

    public String get_read_values_for() {
        return get("read_values_for");
    }

    public String get_reason_failure_comm_error() {
        return get("reason_failure_comm_error");
    }

    public String get_reason_failure_duplicate_replica() {
        return get("reason_failure_duplicate_replica");
    }

    public String get_reason_failure_general_error() {
        return get("reason_failure_general_error");
    }

    public String get_reason_failure_missing_personal_factor() {
        return get("reason_failure_missing_personal_factor");
    }

    public String get_reason_failure_not_accept_user() {
        return get("reason_failure_not_accept_user");
    }

    public String get_reason_failure_peig_off() {
        return get("reason_failure_peig_off");
    }

    public String get_reason_failure_secondary_peig_error() {
        return get("reason_failure_secondary_peig_error");
    }

    public String get_reason_failure_timeout_expires() {
        return get("reason_failure_timeout_expires");
    }

    public String get_reason_failure_wrong_personal_factor() {
        return get("reason_failure_wrong_personal_factor");
    }

    public String get_replica_title() {
        return get("replica_title");
    }

    public String get_reset() {
        return get("reset");
    }

    public String get_restore_tab() {
        return get("restore_tab");
    }

    public String get_restore_tabs() {
        return get("restore_tabs");
    }

    public String get_scan() {
        return get("scan");
    }

    public String get_scan_qr_code() {
        return get("scan_qr_code");
    }

    public String get_search() {
        return get("search");
    }

    public String get_security_level_title() {
        return get("security_level_title");
    }

    public String get_settings() {
        return get("settings");
    }

    public String get_success() {
        return get("success");
    }

    public String get_unknown_operation() {
        return get("unknown_operation");
    }

    public String get_warning() {
        return get("warning");
    }

    public String get_working() {
        return get("working");
    }

    public String get_yes() {
        return get("yes");
    }
}
