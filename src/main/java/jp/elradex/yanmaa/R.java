package jp.elradex.yanmaa;

/** Application-specific resource identifiers.
 */
public final class R {
  private R() { }
  public static final class color {
    private color() { }

    public static int black = 2130968578;
    public static int ic_launcher_background = 2130968592;
    public static int purple_200 = 2130968595;
    public static int purple_500 = 2130968596;
    public static int purple_700 = 2130968597;
    public static int teal_200 = 2130968598;
    public static int teal_700 = 2130968599;
    public static int white = 2130968602;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 2131361792;
    public static int ic_launcher_foreground = 2131361793;
    public static int ic_launcher_round = 2131361794;
  }

  public static final class string {
    private string() { }

    public static int app_name = 2131427329;
    public static int back = 2131427330;
    public static int btn_no = 2131427493;
    public static int btn_yes = 2131427492;
    public static int cancel = 2131427338;
    public static int cannot_encrypt_empty_file = 2131427339;
    public static int clear_password = 2131427340;
    public static int cloud_storage = 2131427343;
    public static int create = 2131427362;
    public static int create_new = 2131427363;
    public static int decrypt = 2131427364;
    public static int delete = 2131427367;
    public static int delete_file = 2131427368;
    public static int delete_file_confirm = 2131427369;
    public static int delete_folder = 2131427370;
    public static int delete_folder_confirm = 2131427371;
    public static int dlg_msg_create_file_hint_display = 2131427491;
    public static int dlg_title_create_file = 2131427490;
    public static int drive_root_folder = 2131427372;
    public static int encrypt = 2131427374;
    public static int encrypted = 2131427375;
    public static int encrypted_text = 2131427376;
    public static int enter_password = 2131427377;
    public static int extension_mismatch = 2131427378;
    public static int extension_mismatch_message = 2131427379;
    public static int file_encrypted_enter_password = 2131427380;
    public static int file_is_encrypted = 2131427381;
    public static int file_is_not_encrypted = 2131427382;
    public static int file_name = 2131427383;
    public static int file_saved = 2131427384;
    public static int folder = 2131427385;
    public static int folder_name = 2131427386;
    public static int go_to_settings = 2131427387;
    public static int google_drive = 2131427388;
    public static int local_storage = 2131427391;
    public static int modified = 2131427449;
    public static int new_file = 2131427451;
    public static int new_folder = 2131427452;
    public static int no_files_or_folders = 2131427453;
    public static int no_password_set = 2131427454;
    public static int no_root_directory = 2131427455;
    public static int no_subfolders = 2131427456;
    public static int not_set = 2131427458;
    public static int ok = 2131427459;
    public static int password = 2131427460;
    public static int password_is_set = 2131427461;
    public static int plain_text = 2131427462;
    public static int refresh = 2131427465;
    public static int rename_and_proceed = 2131427466;
    public static int root_directory = 2131427467;
    public static int save = 2131427468;
    public static int select_directory = 2131427469;
    public static int select_drive_folder = 2131427470;
    public static int select_this_folder = 2131427471;
    public static int settings = 2131427473;
    public static int sign_in_required = 2131427474;
    public static int sign_in_with_google = 2131427475;
    public static int sign_out = 2131427476;
    public static int signed_in_as = 2131427477;
    public static int start_typing = 2131427478;
    public static int storage_mode = 2131427483;
    public static int txt_extension_auto_added = 2131427489;
  }

  public static final class style {
    private style() { }

    public static int Theme_YanmaA = 2131492874;
  }

  public static final class xml {
    private xml() { }

    public static int backup_rules = 2131623936;
    public static int data_extraction_rules = 2131623937;
  }
}
