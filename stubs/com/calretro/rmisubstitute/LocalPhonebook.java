/*
 * Stand-in for the device's core server (the phonebook), which is not part of this project. It runs
 * the calls on this device's own data only: the worklist's study table, USERS_DATA and CD_VAR.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall.CommitRequest;
import com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall.CommitResult;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall.RMIQCMergeChanges.FieldSource;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall.RMIQCMergeChanges.RMIQCFieldData;
import com.calretro.rmisubstitute.call.singlestudy.UploadStudyCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.DotcomToolbox;
import mellevex.layout.datasource.DBLayoutFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LocalPhonebook implements Phonebook
{
   private static boolean inStudyTable(String colid) {
      return DBLayoutFactory.studyTable.equals(DBLayoutFactory.getDefaultDBLDS(null, "pacsStudy").getTableFor(colid));
   }


   /** The stored fields of the study, colid to value, without empty ones; null when there is no such study. */
   private static Map<String, String> readStudy(String study) throws Exception {
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM study WHERE STYIUID=?")) {
         ps.setString(1, study);
         ResultSet rs = ps.executeQuery();
         if (!rs.next()) {
            return null;
         }
         Map<String, String> values = new LinkedHashMap<String, String>();
         for (String colid : IMBaseFieldManager.staticGetColids()) {
            if (!inStudyTable(colid)) {
               continue;
            }
            String[] columns = IMBaseFieldManager.staticGetDbName(colid).split(",");
            String value = rs.getString(columns[0]);
            if (columns.length == 2 && value != null && !value.isEmpty()) {
               value += "_" + rs.getString(columns[1]);
            }
            if (value != null && !value.isEmpty()) {
               values.put(colid, value);
            }
         }
         return values;
      }
   }


   @Override
   public String describeStudy(RMIContext ctx, String study, String clientIp, String studyKey) throws Exception {
      Map<String, String> values = readStudy(study);
      if (values == null) {
         throw new LocalException("No such study: " + study);
      }
      StringBuilder text = new StringBuilder();
      for (Map.Entry<String, String> e : values.entrySet()) {
         text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
      }
      return text.toString();
   }


   @Override
   public CommitResult commitStudy(RMIContext ctx, CommitRequest request) {
      try {
         Map<String, String> newValues = request.getNewValues() == null ? new HashMap<String, String>() : request.getNewValues();
         List<String> columns = new ArrayList<String>();
         List<String> values = new ArrayList<String>();
         for (Map.Entry<String, String> e : newValues.entrySet()) {
            String dbName = IMBaseFieldManager.staticGetDbName(e.getKey());
            if (dbName == null || "SYUI".equals(e.getKey()) || !inStudyTable(e.getKey())) {
               return new CommitResult("Field can't be committed: " + e.getKey());
            }
            String[] names = dbName.split(",");
            String[] parts = names.length == 2 ? e.getValue().split("_", 2) : new String[] {e.getValue()};
            for (int i = 0; i < names.length; i++) {
               columns.add(names[i]);
               values.add(i < parts.length ? parts[i] : "");
            }
         }
         if (readStudy(request.m_study) == null) {
            if (!request.isMkStudy()) {
               return new CommitResult("No such study: " + request.m_study);
            }
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO study (STYIUID, OWNER, STATUS) VALUES (?, ?, ?)")) {
               ps.setString(1, request.m_study);
               ps.setString(2, DotcomToolbox.getSelfDeviceID());
               ps.setInt(3, request.getStatus());
               ps.executeUpdate();
            }
         }
         if (!columns.isEmpty()) {
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                  "UPDATE study SET " + String.join("=?, ", columns) + "=? WHERE STYIUID=?")) {
               for (int i = 0; i < values.size(); i++) {
                  ps.setString(i + 1, values.get(i));
               }
               ps.setString(values.size() + 1, request.m_study);
               ps.executeUpdate();
            }
         }
         Properties stored = new Properties();
         stored.putAll(readStudy(request.m_study));
         return new CommitResult(stored);
      }
      catch (Exception e) {
         return new CommitResult(new RMIException(e));
      }
   }


   /** Commits the study, creating it when missing, on this device's parent. */
   @Override
   public boolean forward2Parent(RMIContext ctx, String study, RmiScriptContext scriptContext) throws Exception {
      String parent = DotcomToolbox.getParentDeviceID();
      Map<String, String> values = readStudy(study);
      if (values == null) {
         throw new LocalException("No such study: " + study);
      }
      if (parent == null) {
         return false;
      }
      values.remove("SYUI");
      CommitRequest request = new CommitRequest(study, CommitStudyCall.EditMode.DEFAULT, null, new HashMap<String, String>(values));
      request.setMkStudy(true);
      CommitResult result = new RmiSubstituteStub(ctx).call(parent, new CommitStudyCall(request));
      if (result.m_rmiException != null) {
         throw result.m_rmiException;
      }
      if (result.m_error != null) {
         throw new LocalException(result.m_error);
      }
      return true;
   }


   /** Each changed field takes its new value unless its source is the study itself. */
   @Override
   public Boolean doQCMerge(RMIContext ctx, QCMergeCall.Attributes attributes) {
      HashMap<String, String> newValues = new HashMap<String, String>();
      for (Map.Entry<String, RMIQCFieldData> e : attributes.getChanges().getData().entrySet()) {
         if (attributes.getFields() != null && !Arrays.asList(attributes.getFields()).contains(e.getKey())) {
            continue;
         }
         if (e.getValue().getSource() != FieldSource.STUDY) {
            newValues.put(e.getKey(), e.getValue().getValue());
         }
      }
      CommitResult result = commitStudy(ctx, new CommitRequest(attributes.getStudy(), CommitStudyCall.EditMode.DEFAULT, null, newValues));
      return result.m_resultPrp != null;
   }


   /** Copies the file into this device's upload folder, CD_VAR/upload. */
   @Override
   public Boolean doUploadStudy(RMIContext ctx, UploadStudyCall.Attributes attributes) throws IOException {
      File source = new File(attributes.getFilename());
      File upload = new File(IMEnvBase.getEnv("CD_VAR"), "upload");
      upload.mkdirs();
      Files.copy(source.toPath(), new File(upload, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
   }


   /** Zips the user's folder into CD_VAR/export/USER.zip. */
   @Override
   public String exportUser(String user) throws IOException {
      Path users = new File(IMEnvBase.getEnv("USERS_DATA")).toPath();
      if (!users.resolve(user).toFile().isDirectory()) {
         return null;
      }
      File export = new File(IMEnvBase.getEnv("CD_VAR"), "export/" + user + ".zip").getAbsoluteFile();
      export.getParentFile().mkdirs();
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(export)); Stream<Path> files = Files.walk(users.resolve(user))) {
         for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
            zip.putNextEntry(new ZipEntry(users.relativize(file).toString()));
            Files.copy(file, zip);
            zip.closeEntry();
         }
      }
      return export.getPath();
   }


   /** Copies the user's files into CD_VAR/outbox/DEST/new (or changed)/USER, for the core server to send. */
   @Override
   public int createAndUploadUserFiles(String destDeviceID, String user, boolean isNew) throws IOException {
      Path from = new File(IMEnvBase.getEnv("USERS_DATA"), user).toPath();
      if (!from.toFile().isDirectory()) {
         return -1;
      }
      Path to = new File(IMEnvBase.getEnv("CD_VAR"), "outbox/" + destDeviceID + "/" + (isNew ? "new" : "changed") + "/" + user).toPath();
      try (Stream<Path> files = Files.walk(from)) {
         for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
            Path target = to.resolve(from.relativize(file));
            target.getParent().toFile().mkdirs();
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
         }
      }
      return 0;
   }


   /** Unpacks an export of exportUser into USERS_DATA. */
   @Override
   public int importUsersMethod(String exportedFile, String device) throws IOException {
      if (exportedFile == null) {
         return 0;
      }
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(exportedFile))) {
         for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File target = new File(IMEnvBase.getEnv("USERS_DATA"), entry.getName());
            target.getParentFile().mkdirs();
            Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
      }
      return 0;
   }
}
