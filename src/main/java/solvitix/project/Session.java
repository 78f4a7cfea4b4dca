/*
 * Holds one designer connection to a server and gives typed access to its remote services.
 * startLogon runs a LoginProcess whose hooks run in this order. createSession replaces source with
 * the entered credentials and builds a DesignerClient. initializeSession loads the user and checks
 * versions. loginAttemptFinished calls openSession, which connects the environments, attaches the
 * notification consumers and fires the opened event. Consumers are kept in a map so that ones
 * registered before login are attached when the connection opens. The remote methods send query or
 * message calls through getConnection; most query wrappers rethrow a Throwable result as
 * OmeaException.
 */
package solvitix.project;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import solvitix.Globals;
import solvitix.Version;
import solvitix.main.MainFrame;
import solvitix.prefs.TimeoutsManager;
import solvitix.types.palio.PalioEnvironment;
import solvitix.types.versioner.VersionerEnvironment;
import solvitix.util.DesignerLogger;
import solvitix.util.Language;

import palio.application.log.CommonsLogger;
import palio.application.log.Reports;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.LoginProcess;
import palio.application.session.SessionSource;
import palio.connectors.SQLQueryResult;
import palio.services.ServiceCenter;
import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.GenericClient;
import torn.omea.net.NotificationConsumer;
import torn.omea.utils.JavaUtils;
import torn.stdframe.LoginDialog;
import torn.util.ResourceManager;
import torn.util.process.ProcessMonitor;

/**
 * Session with Palio.
 * Session logOn shower.
 */
public class Session extends CommonsSession
{
  /**
   * Admin sessions connect only this environment; the two versioner environments are connected
   * only for non-admin users.
   */
  private final PalioEnvironment palioEnvironment = new PalioEnvironment("palio.designer-sql", this);
  private final VersionerEnvironment versionerEnvironment = new VersionerEnvironment("palio.versioner-sql", this, false);
  private final VersionerEnvironment versionerSourceEnvironment = new VersionerEnvironment("palio.versioner-source-sql", this, true);

  /**
   * Keyed by service name, so registering a second consumer for the same service replaces the
   * first. Access to the map is guarded by locking on the map itself.
   */
  private final Map<String, NotificationConsumer> consumers = new HashMap<String, NotificationConsumer>(7);

  public void registerConsumer(String service, NotificationConsumer consumer)
  {
    synchronized (consumers)
    {
      consumers.put(service, consumer);
    }

    // With a live connection the consumer is attached at once; otherwise openSession attaches it
    // later from the map.
    if (connection != null)
    {
      connection.setReaderForService(service, consumer);
    }
  }

  private final NotificationConsumer executionResults = new NotificationConsumer()
  {
    public void subscriptionStarted()
    {
    }

    public void subscriptionStoped()
    {
    }

    public void consumeNotification(Object message)
    {
      // The message must be an Object[] holding a Long id and a String response; any other shape
      // fails with a ClassCastException.
      Long objectId   = (Long)  ((Object[]) message)[0];
      String response = (String)((Object[]) message)[1];

      DesignerLogger.getLogger("solvitix.services.executor").log(Level.INFO, Language.getText("objects.executor.successful-background", objectId.toString()), Reports.createStaticReport(response));
    }
  };

  private final NotificationConsumer versionerResults = new NotificationConsumer()
  {
    public void subscriptionStarted()
    {
    }

    public void subscriptionStoped()
    {
    }

    public void consumeNotification(Object message)
    {
      // A Throwable means the server-side operation failed. Any other message is logged as success
      // without looking at its content.
      if (message instanceof Throwable)
      {
        DesignerLogger.getLogger("solvitix.services.versioner").log(Level.SEVERE, Language.getText("versions.cannot-create-file"), (Throwable) message);
      }
      else
      {
        DesignerLogger.getLogger("solvitix.services.versioner").log(Level.INFO, Language.getText("versions.file-created"));
      }
    }
  };

  private final NotificationConsumer portalFileResults = new NotificationConsumer()
  {
    public void subscriptionStarted()
    {
    }

    public void subscriptionStoped()
    {
    }

    public void consumeNotification(Object message)
    {
      if (message instanceof Throwable)
      {
        DesignerLogger.getLogger("solvitix.portal-files").log(Level.SEVERE, Language.getText("portal-files.execute-failed"), (Throwable) message);
      }
      else
      {
        DesignerLogger.getLogger("solvitix.portal-files").log(Level.INFO, Language.getText("portal-files.execute-completed"));
      }
    }
  };

  /**
   * Null until openSession runs and again after closeSession.
   */
  private DesignerClient connection;

  /**
   * Set by DesignerClient.initialize during login, so it is null until the first login succeeds.
   */
  private PalioUser user;

  /**
   * Holds the last subscription failure. It is cleared when a subscription starts.
   */
  private Exception connectionError;

  /**
   * Allows PalioService access.
   */
  public PalioEnvironment palio()
  {
    return palioEnvironment;
  }

  /**
   * Allows VersionerService access.
   */
  public VersionerEnvironment versioner()
  {
    return versionerEnvironment;
  }
  /**
   * Allows VersionerSourceService access.
   */
  public VersionerEnvironment versionerSource()
  {
    return versionerSourceEnvironment;
  }

  /**
   * Tworzy sesję.
   */
  public Session(SessionSource source)
  {
    super(source);

    // Registered in the constructor, before any connection exists, so openSession attaches them
    // when the session first opens.
    registerConsumer("palio.executor", executionResults);
    registerConsumer("palio.versioner-files", versionerResults);
    registerConsumer("palio.portal-files", portalFileResults);
  }

  /**
   * Zwraca <code>true</code>, jeśli to jest PaliSession.
   */
  public boolean isJPalio()
  {
    return true;
  }

  /**
   * Zwraca połączenie.
   */
  public synchronized DesignerClient getConnection() throws OmeaException
  {
    // Every remote method below goes through here, so calling one before login or after
    // closeSession throws contextNotConnected.
    if (connection == null)
      throw OmeaErrors.contextNotConnected();

    return connection;
  }

  /**
   * Zwraca palioUser
   */
  public PalioUser getUser()
  {
    return user;
  }

  /**
   * Zwraca roles.
   */
  public Set<String> getRoles()
  {
    // A null user or an AdminUser gets the empty set.
    return user instanceof DesignerUser ? ((DesignerUser) user).getRoles() : Collections.EMPTY_SET;
  }

  /**
   * Zwraca <code>true</code>, jeśli to jest administrator.
   */
  public boolean isAdminUser()
  {
    return user instanceof AdminUser;
  }

  /**
   * Zwraca nazwę użytkownika.
   */
  public String getUserName()
  {
    // Any user that is not a DesignerUser, a null user included, gets the localized admin label.
    return user instanceof DesignerUser ? ((DesignerUser) user).getName() : Language.getText("sessions.admin-user");
  }

  /**
   * Otwiera sesje.
   */
  private void openSession(DesignerClient connection)
  {
    // isAdminUser below depends on user, which initialize has already set by the time
    // loginAttemptFinished calls this method.
    this.connection = connection;

    if (isAdminUser())
    {
      palioEnvironment.connect(connection);
    }
    else
    {
      palioEnvironment.connect(connection);

      versionerEnvironment.connect(connection);
      versionerSourceEnvironment.connect(connection);
    }

    // Holding the lock keeps registerConsumer from changing the map while it is being walked.
    synchronized (consumers)
    {
      for (Map.Entry<String, NotificationConsumer> entry: consumers.entrySet())
      {
        connection.setReaderForService(entry.getKey(), entry.getValue());
      }
    }

    // Fired last, so listeners see the environments connected and the consumers attached.
    fireSessionOpened();
  }

  public void closeSession()
  {
    // All three environments are disconnected even for admin sessions, where the versioner ones
    // were never connected.
    palioEnvironment.disconnect();
    versionerEnvironment.disconnect();
    versionerSourceEnvironment.disconnect();

    if (connection != null)
    {
      // Clearing the field makes isConnected false and makes getConnection throw until the next
      // login.
      connection.shutdown();
      connection = null;
    }

    fireSessionClosed();
  }

  /**
   * Zwraca <code>true</code>, jeśli połączenie jest aktywne.
   */
  public boolean isConnected()
  {
    return connection != null && connection.isOperating();
  }

  /**
   * Zwraca błąd logowania.
   */
  public Exception getConnectionError()
  {
    return connectionError;
  }

  /**
   * Odświeża cały model danych.
   */
  public void refreshData()
  {
    // Does nothing without a connection. Otherwise it reconnects the same environments that
    // openSession connected, using the existing connection.
    if (connection == null)
      return;

    palioEnvironment.disconnect();
    palioEnvironment.connect(connection);

    if (!isAdminUser())
    {
      versionerEnvironment.disconnect();
      versionerEnvironment.connect(connection);

      versionerSourceEnvironment.disconnect();
      versionerSourceEnvironment.connect(connection);
    }

    // Every consumer is stopped before any is started again, so no consumer is restarted while
    // another is still running.
    for (NotificationConsumer notifier: consumers.values())
    {
      notifier.subscriptionStoped();
    }

    for (NotificationConsumer notifier: consumers.values())
    {
      notifier.subscriptionStarted();
    }
  }

  /**
   * Hash table to secure for spawn one session two or greater dialogs.
   */
  private static final HashMap<CommonsSession, LoginDialog> existingLoginDialogs = new HashMap<CommonsSession, LoginDialog>();

  /**
   * Zaczyna proces logowania.
   */
  public void startLogon()
  {
    // A connected session ignores the request; a session whose dialog is still open gets that
    // dialog shown again instead of a new one.
    if (isConnected())
      return;

    LoginDialog existingDialog = existingLoginDialogs.get(this);

    if (existingDialog != null)
    {
      existingDialog.show();
      return;
    }

    //
    // Logowanie

    final String defaultLogin = source.getDefaultLogin();
    final String defaultPassword = source.getDefaultPassword();

    final boolean attemptAutoLogon = false;

    LoginProcess loginProcess = new LoginProcess(true, true, null)
    {
      private ProcessMonitor processMonitor;

      protected void showErrorMessage(Exception ex)
      {
        DesignerLogger.getLogger("solvitix.session").log(Level.SEVERE, "cannot-start-session", ex);
      }

      // An OmeaException thrown by initialize, such as a failed version check, propagates out of
      // this hook.
      protected void initializeSession(Client session) throws OmeaException
      {
        ((DesignerClient) session).initialize();
      }

      protected void loginAttemptFinished()
      {
        // Opens the session only when the attempt produced a client.
        if (getSession() != null)
          openSession((DesignerClient) getSession());
      }

      protected Client createSession(String login, String password)
      {
        // source must be replaced before the DesignerClient is built, because its constructor
        // reads host, port and instance from source. Host, port and instance are carried over;
        // login and password come from the dialog.
        source = new DefaultSessionSource(
          login,
          password,
          source.getHost(),
          source.getPort(),
          source.getInstance()
        );

        return new DesignerClient(login, password);
      }

      /**
       * Tworzy monitor śledzenia procesu logowania.
       *
       * <p>W trybie "multiple-sites" okno oczekiwania jest podpinane pod ramke sesji.</p>
       */
      protected ProcessMonitor createLoginMonitor(Runnable process)
      {
        processMonitor = super.createLoginMonitor(process);
        // Only the "multiple-sites" mode parents the wait dialog to this session's frame; other
        // modes keep the default parent.
        String applicationMode = Globals.getStringParameter("application.mode");
        if ("multiple-sites".equals(applicationMode))
          processMonitor.setWaitDialogParent(MainFrame.getFrame(Session.this));
        return processMonitor;
      }

      /**
       * Creates a login dialog, registers it for this session until it is closed
       * and fills in the default login and password.
       *
       * @return a created login dialog
       */
      protected LoginDialog createLoginDialog()
      {
        LoginDialog dialog = super.createLoginDialog();
        // Registered when created and removed when the window closes, which lets startLogon reuse
        // an open dialog.
        existingLoginDialogs.put(Session.this, dialog);

        dialog.addWindowListener(new WindowAdapter()
        {
          public void windowClosed(WindowEvent e)
          {
            existingLoginDialogs.remove(Session.this);
          }
        });

        dialog.setLogin(defaultLogin);
        dialog.setPassword(defaultPassword);

        return dialog;
      }
    };

    loginProcess.setLoginDialogIcon(ResourceManager.getIcon("icon/designer16x16.gif").getImage());
    loginProcess.setLoginDialogTitle(loginProcess.getLoginDialogTitle() + " : " + source.getName());
    loginProcess.start();
  }

  //
  // Specific client connection
  //

  class DesignerClient extends DefaultClient
  {
    public DesignerClient(final String login, final String password)
    {
      super(
        source.getHost(),
        source.getPort(),
        2,
        new GenericClient.Delegate()
        {
          // Called when the connection starts: it clears the stored error and tells listeners the
          // connection is up.
          public void subscriptionStarted()
          {
            connectionError = null;
            fireConnectionEstablished();
          }

          // The failure is stored for getConnectionError and passed on to connection-lost
          // listeners.
          public void subscriptionFailed(OmeaException ex)
          {
            DesignerLogger.getLogger("solvitix.session").log(Level.FINE, "subscription-failed", ex);

            connectionError = ex;

            fireConnectionLost(ex);
          }

          public void authorization(Call call) throws OmeaException
          {
            // Sends instance, login and password in that order as the authorization payload.
            call.say(new Object[] {
              source.getInstance(),
              login,
              password,
            });
          }
        },
        TimeoutsManager.getInstance()
      );
    }

    private void initialize() throws OmeaException
    {
      user = (PalioUser) CallCases.getAuthorizedUser(this).call();

      // Checks required versions.

      Object result = CallCases.query(this, "palio.instance", "VERSIONS").call();

      if (result instanceof Throwable)
        throw new OmeaException((Throwable) result);

      Map<String, String> versions = (Map) result;

      // Sprawdza wersje palio.

      String requiredPalio = Version.getRequiredPalioVersion();
      String currentPalio = versions.get("PALIO");

      // Throws when compareVersions(required, current) is positive. The check is skipped when the
      // server reports no "PALIO" entry.
      if ((currentPalio != null) && (JavaUtils.compareVersions(requiredPalio, currentPalio) > 0))
      {
        throw new OmeaException(Language.getText("designer-versions.tooNewClient", currentPalio, requiredPalio));
      }

      // Sprawdza wersje designera.

      String requiredDesigner = versions.get("REQUIRED_DESIGNER");
      String currentDesigner = Version.getBuildNumber();

      // Build numbers are compared as integers. For example, a required "120" against build "118"
      // throws, while a non-numeric value makes parseInt throw NumberFormatException.
      if ((requiredDesigner != null) && (Integer.parseInt(requiredDesigner) > Integer.parseInt(currentDesigner)))
      {
        throw new OmeaException(Language.getText("designer-versions.tooOldClient", currentDesigner, requiredDesigner));
      }

      // Sprawdza wymaganą wersję bazy danyhc.

      String requiredDatabase = versions.get("REQUIRED_DATABASE");
      String currentDatabase = versions.get("DATABASE");

      // Unlike the two checks above, a database mismatch only logs a warning and login continues.
      if ((requiredDatabase != null) && (JavaUtils.compareVersions(requiredDatabase, currentDatabase) > 0))
      {
        CommonsLogger.getLogger("palio.application").log(Level.WARNING, Language.getText("designer-versions.tooOldDatabase", currentDatabase, requiredDatabase));
      }
    }
  }

  public PalioModuleEntry[] getAllModules() throws OmeaException
  {
    // A null argument asks for all modules; a module name, as in getFunctions, asks for that
    // module's functions.
    return (PalioModuleEntry[]) CallCases.query(getConnection(), "palio.modules", null).call();
  }

  public PalioFunctionEntry[] getFunctions(String module) throws OmeaException
  {
    return (PalioFunctionEntry[]) CallCases.query(getConnection(), "palio.modules", module).call();
  }

  public String[] getAllObjectsCompilationLog() throws OmeaException
  {
    // A null argument requests the log for all objects; getCompilationLog sends a type id, code
    // and body for a single check.
    Object result = CallCases.query(getConnection(), "palio.compiler", null).call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    return (String[]) result;
  }

  public String[] getCompilationLog(Long typeID, String code, String body) throws OmeaException
  {
    Object result = CallCases.query(getConnection(), "palio.compiler", new Object[] { typeID, code, body }).call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    return (String[]) result;
  }

  /**
   * Fetches the result of last PalioObject execution (simple one).
   */
  public String getExecutionResult(Long objectId) throws OmeaException
  {
    Object result = CallCases.query(getConnection(), "palio.executor", objectId).call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    return (String) result;
  }

  public void startExecution(Long objectId) throws OmeaException
  {
    DesignerLogger.getLogger("solvitix.services.executor").log(Level.INFO, Language.getText("objects.executor.background-execution-started", objectId.toString()));

    // Sent as a message with no reply here. The outcome arrives later on the "palio.executor"
    // service and is logged by executionResults.
    CallCases.message(getConnection(), "palio.executor", new Object[] { objectId }).call();
  }

  public void startVersionFileCreation(Long version, Long diffVersion, String name) throws OmeaException
  {
    // On "palio.versioner-files" the first array element names the operation, followed by its
    // arguments.
    CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.create", version, diffVersion, name }).call();
  }

  public void dropVersionFile(Long versionFile) throws OmeaException
  {
    CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.drop", versionFile }).call();
  }

  public void executeVersionFile(Long versionFile, String[] options) throws OmeaException
  {
    CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.execute", versionFile, options }).call();
  }

  public void executeSourceVersionFile(Long versionFile, String[] options) throws OmeaException
  {
    CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.source-execute", versionFile, options }).call();
  }

  public Long createDesignerUser(String login, String firstName, String lastName, String password, String description) throws OmeaException
  {
    Object result = CallCases.query(getConnection(), "palio.admin-users", new Object[] { "palio.admin-users.create", login, firstName, lastName, password, description }).call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    return (Long) result;
  }

  public void changeUserPassword(String login, String oldPassword, String newPassword) throws OmeaException
  {
    // The target user is given as a DesignerUser built from the login and this source's instance,
    // plus the old and new passwords.
    Object result = CallCases.query(getConnection(), "palio.commons", new Object[] { ServiceCenter.COMMONS_PASSWD, new DesignerUser(null, login, source.getInstance(), null, null), oldPassword, newPassword }).call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    // The confirmation check runs only when Java assertions are enabled.
    assert CallParts.CONFIRMATION.equals(result);
  }

  /**
   * Fetches a list of available connectors.
   */
  public Map<String, String> getConnectors() throws OmeaException
  {
    Object result = CallCases.query(getConnection(), "palio.connectors", "palio.connectors").call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    return (Map<String, String>) result;
  }

  /**
   * Executes an SQL query using a connector.
   */
  public SQLQueryResult executeSQLquery(String connector, String query, long start, int count) throws OmeaException
  {
    // Sends connector name, query text, start and count in that order and expects an
    // SQLQueryResult back.
    Object result = CallCases.query(getConnection(), "palio.connectors", new Object[] { connector, query, start, count }).call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    return (SQLQueryResult) result;
  }

  /**
   * Sets a new default page identifier.
   */
  public void setDefaultPageId(Long defaultPageId) throws OmeaException
  {
    // Sent as a message, so no result is read and only a send failure raises an error.
    CallCases.message(getConnection(), "palio.instance", new Object[] { "SET_DEFAULT_PAGE", defaultPageId }).call();
  }

  /**
   * Gets a default page identifier.
   */
  public Long getDefaultPageId() throws OmeaException
  {
    Object result = CallCases.query(getConnection(), "palio.instance", "GET_DEFAULT_PAGE").call();

    if (result instanceof Throwable)
      throw new OmeaException((Throwable) result);

    return (Long) result;
  }
}
