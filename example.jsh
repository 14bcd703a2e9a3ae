// Sends each call from device A's side to the running devices and prints what comes back.
// Run it as the README says, with devices A and B started.
import com.calretro.rmisubstitute.*;
import com.calretro.rmisubstitute.call.proliferate.ProliferateUserItem;
import com.calretro.rmisubstitute.call.singlestudy.*;
import com.calretro.rmisubstitute.call.singlestudy.QCMergeCall.RMIQCMergeChanges;
import java.util.HashMap;

var stub = new RmiSubstituteStub(new RMIContext("demo"));
var values = new HashMap<String, String>();
values.put("PNAM", "Example^Pat"); values.put("PID", "EX1"); values.put("DATE", "20261217_093000"); values.put("FLDR", "worklist");
var create = new CommitStudyCall.CommitRequest("ex.1", CommitStudyCall.EditMode.DEFAULT, null, values);
create.setMkStudy(1);
System.out.println("commit (create) on A: " + stub.call("A", new CommitStudyCall(create)).m_resultPrp);
values.clear(); values.put("MODY", "CT");
System.out.println("commit (change) on A: " + stub.call("A", new CommitStudyCall(new CommitStudyCall.CommitRequest("ex.1", CommitStudyCall.EditMode.DEFAULT, null, values))).m_resultPrp);
System.out.println("commit of a missing study: " + stub.call("A", new CommitStudyCall(new CommitStudyCall.CommitRequest("ex.none", CommitStudyCall.EditMode.DEFAULT, null, values))).m_error);
var changes = new RMIQCMergeChanges();
changes.addValue("STDE", new RMIQCMergeChanges.RMIQCFieldData("Merged description", RMIQCMergeChanges.FieldSource.NEW));
changes.addValue("MODY", new RMIQCMergeChanges.RMIQCFieldData("MR", RMIQCMergeChanges.FieldSource.STUDY));
System.out.println("QC merge on A: " + stub.call("A", new QCMergeCall(new QCMergeCall.Attributes("ex.1", changes, null, null))));
System.out.println("describe on A:\n" + stub.call("A", new DescribeStudyCall("ex.1", "127.0.0.1", null)));
System.out.println("forward to A's parent: " + stub.call("A", new Forward2ParentCall("ex.1", null)).m_succeeded);
System.out.println("describe on B:\n" + stub.call("B", new DescribeStudyCall("ex.1", "127.0.0.1", null)));
var file = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("ex", ".dcm"), "image data");
System.out.println("upload toward hub B: " + stub.call("A", new UploadStudyCall(new UploadStudyCall.Attributes("A", "B", file.toString(), new String[] {"ex.1"}))));
stub.proliferate(new ProliferateUserItem("demo", false));
System.out.println("proliferated user demo to the PCB peers");
/exit
